/*
 * STAND-IN, not app code: plays the phone's USSD dialog for tests and runs under Robolectric
 * (GUIDE §3), because no phone network or dialer exists here. It takes the ACTION_CALL intent the
 * app started, presents two PIN prompt windows and then a final message window to the
 * accessibility service as AccessibilityNodeInfo trees in TYPE_WINDOW_STATE_CHANGED events,
 * records what is typed and clicked, and builds the final message from what it received.
 * A silent stand-in (answers = false) never shows a window, like a dialog that never answers.
 */
package phone;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.util.ArrayList;
import java.util.List;

public final class UssdDialogStandIn {
    private static final String[] PROMPTS = {"Geli PIN-ka koowaad", "Geli PIN-ka labaad"};

    /** Every USSD code dialled, in order. */
    public final List<String> dialled = new ArrayList<>();
    /** Every text typed into a prompt's input field, in order. */
    public final List<String> typed = new ArrayList<>();
    /** The label of every button clicked, in order. */
    public final List<String> clicked = new ArrayList<>();
    /** The last final message shown, or null. */
    public String finalMessage;

    private final AccessibilityService service;
    private final boolean answers;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UssdDialogStandIn(AccessibilityService service, boolean answers) {
        this.service = service;
        this.answers = answers;
    }

    /** The phone receives the app's ACTION_CALL intent; its first prompt appears on the main looper. */
    public void dial(Intent call) {
        String code = call.getData().getSchemeSpecificPart();
        dialled.add(code);
        if (answers) {
            main.post(() -> showPrompt(code, 0, new ArrayList<>()));
        }
    }

    private void showPrompt(String code, int step, List<String> received) {
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null);
        AccessibilityNodeInfo input = node("android.widget.EditText", "", null);
        input.setEditable(true);
        AccessibilityNodeInfo cancel = node("android.widget.Button", "Jooji", "android:id/button2");
        AccessibilityNodeInfo send = node("android.widget.Button", "Dir", "android:id/button1");
        ShadowAccessibilityNodeInfo rootShadow = Shadow.extract(root);
        rootShadow.addChild(node("android.widget.TextView", PROMPTS[step], null));
        rootShadow.addChild(input);
        rootShadow.addChild(cancel);
        rootShadow.addChild(send);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(input)).setOnPerformActionListener((action, args) -> {
            if (action != AccessibilityNodeInfo.ACTION_SET_TEXT || args == null) {
                return false;
            }
            CharSequence text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
            input.setText(text);
            typed.add(String.valueOf(text));
            return true;
        });
        ((ShadowAccessibilityNodeInfo) Shadow.extract(cancel)).setOnPerformActionListener((action, args) ->
                click("Jooji", action));
        ((ShadowAccessibilityNodeInfo) Shadow.extract(send)).setOnPerformActionListener((action, args) -> {
            if (!click("Dir", action)) {
                return false;
            }
            List<String> next = new ArrayList<>(received);
            next.add(String.valueOf(input.getText()));
            if (step == 0) {
                main.post(() -> showPrompt(code, 1, next));
            } else {
                main.post(() -> showFinal(code, next));
            }
            return true;
        });
        present(root);
    }

    private void showFinal(String code, List<String> received) {
        finalMessage = "USSD " + code + " waa la dhammaystiray. PIN-nada la helay: " + String.join(", ", received);
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null);
        AccessibilityNodeInfo ok = node("android.widget.Button", "OK", "android:id/button1");
        ShadowAccessibilityNodeInfo rootShadow = Shadow.extract(root);
        rootShadow.addChild(node("android.widget.TextView", finalMessage, null));
        rootShadow.addChild(ok);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(ok)).setOnPerformActionListener((action, args) -> click("OK", action));
        present(root);
    }

    private boolean click(String label, int action) {
        if (action != AccessibilityNodeInfo.ACTION_CLICK) {
            return false;
        }
        clicked.add(label);
        return true;
    }

    private void present(AccessibilityNodeInfo root) {
        ((ShadowAccessibilityService) Shadow.extract(service)).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.phone");
        event.setClassName("android.app.AlertDialog");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        service.onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo node(String className, String text, String viewId) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        if (text != null) {
            node.setText(text);
        }
        if (viewId != null) {
            node.setViewIdResourceName(viewId);
            node.setClickable(true);
        }
        return node;
    }
}
