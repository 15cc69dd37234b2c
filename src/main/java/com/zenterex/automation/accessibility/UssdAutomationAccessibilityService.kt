package com.zenterex.automation.accessibility

import android.accessibilityservice.AccessibilityService
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.zenterex.automation.service.AutomationForegroundService

/**
 * Answers the phone's USSD dialogs for the session AutomationForegroundService is dialling:
 * pin1 into the first prompt with an input field, pin2 into the second, send each time, then the
 * final dialog's text goes back to the service.
 */
class UssdAutomationAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val session = AutomationForegroundService.activeSession ?: return
        val root = event.source ?: rootInActiveWindow ?: return
        val nodes = ArrayList<AccessibilityNodeInfo>()
        collect(root, nodes)
        val input = nodes.firstOrNull { it.isEditable }
        val buttons = nodes.filter { it.isClickable && !it.isEditable }
        val send = buttons.firstOrNull { it.viewIdResourceName == "android:id/button1" } ?: buttons.lastOrNull()
        if (input != null) {
            val pin = when (session.pinsSent) {
                0 -> session.pin1
                1 -> session.pin2
                else -> return
            }
            val args = Bundle()
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, pin)
            input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
            session.pinsSent++
            send?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        } else if (session.pinsSent == 2 && send != null) {
            val text = nodes.filter { !it.isClickable }
                .mapNotNull { it.text?.toString()?.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
            session.result.complete(text)
            send.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        }
    }

    override fun onInterrupt() {
    }

    private fun collect(node: AccessibilityNodeInfo, into: MutableList<AccessibilityNodeInfo>) {
        into.add(node)
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { collect(it, into) }
        }
    }
}
