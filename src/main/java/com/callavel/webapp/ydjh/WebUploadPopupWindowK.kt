/*
 * A full-width popup with take-photo, select-photo and cancel choices, inflated once in the
 * constructor, with every tap routed through one onClick. Callers set the two listener fields
 * before showing it. Cancel dismisses the popup directly, while the other two choices only forward
 * to their listener. offLigth and onLigth only change the host window's alpha and never show or
 * dismiss the popup, so callers pair them with show and dismiss themselves.
 */
package com.callavel.webapp.ydjh

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

class WebUploadPopupWindowK(var context: Context) : PopupWindow(), View.OnClickListener {

    var onTakePhotoListenter: OnTakePhotoListenter? = null
    var onSelectedPhotoListenter: OnSelectedPhotoListenter? = null

    init {
        setContentView(LayoutInflater.from(context).inflate(R.layout.popup_webview_select, null))
        val cancle = contentView.findViewById<TextView>(R.id.popup_cancle)
        val take_photo = contentView.findViewById<TextView>(R.id.popup_take_photo)
        val select_photo = contentView.findViewById<TextView>(R.id.popup_select_photo)
        cancle.setOnClickListener(this)
        take_photo.setOnClickListener(this)
        select_photo.setOnClickListener(this)
        // An empty background drawable together with isOutsideTouchable lets a tap outside the
        // popup dismiss it.
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true
        isFocusable = true
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT
        animationStyle = R.style.album_popupwindow
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.popup_cancle -> dismiss()
            R.id.popup_take_photo -> {
                // Take and select leave the popup open, so the listener decides when to close it;
                // with no listener set, the tap does nothing.
                if (onTakePhotoListenter != null) onTakePhotoListenter!!.toTake()
            }
            R.id.popup_select_photo -> if (onSelectedPhotoListenter != null) onSelectedPhotoListenter!!.toSelect()
            else -> {
            }
        }
    }

    interface OnTakePhotoListenter {
        fun toTake()
    }

    interface OnSelectedPhotoListenter {
        fun toSelect()
    }

    /**
     * Dims the host window to alpha 0.7 while the popup is open.
     */
    fun offLigth(activity: Activity) {
        val params = activity.window.attributes
        params.alpha = 0.7f
        activity.window.attributes = params
    }

    /**
     * popwindow关闭时启用activity背景albumPopupwindow
     */
    fun onLigth(activity: Activity) {
        val params = activity.window.attributes
        params.alpha = 1.0f
        activity.window.attributes = params
    }
}
