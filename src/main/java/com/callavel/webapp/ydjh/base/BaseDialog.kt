/*
 * A plain subclass of Android's Dialog that adds nothing to it.
 */
package com.callavel.webapp.ydjh.base

import android.app.Dialog
import android.content.Context

class BaseDialog(context: Context) : Dialog(context)
