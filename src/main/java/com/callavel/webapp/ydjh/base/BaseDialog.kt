package com.callavel.webapp.ydjh.base

import android.app.Dialog
import android.content.Context

class BaseDialog(context: Context, themeResId: Int = 0) : Dialog(context, themeResId)
