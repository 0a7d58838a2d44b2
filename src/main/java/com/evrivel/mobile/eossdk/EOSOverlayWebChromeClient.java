package com.evrivel.mobile.eossdk;

import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// This is used to support certain capabilities of webview such as console log, alert dialogs, certain webJS functionality etc

public final class EOSOverlayWebChromeClient extends WebChromeClient {
    /**
     * Prefixed to every log line so that messages can be matched to their overlay.
     */
    public final EOSOverlayId OverlayId;
    public EOSOverlayWebChromeClient(EOSOverlayId overlayId) {
        OverlayId = overlayId;
    }
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // newProgress runs from 0 to 100.
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");

    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The message text is redacted before logging, while the line number and source are logged
        // as they are.
        final String logString = OverlayId + " EOSWebChromeClient, [console] " + EOSLog.Redact(consoleMessage.message()) + " at " + consoleMessage.lineNumber() + ": " + consoleMessage.sourceId();

        ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();

        // Levels other than these five are not logged.
        switch(messageLevel) {
            case TIP:
            case LOG:
                EOSLog.OverlayInternal.Log(logString);
                break;
            case DEBUG:
                EOSLog.OverlayInternal.Verbose(logString);
                break;
            case WARNING:
                EOSLog.OverlayInternal.Warning(logString);
                break;
            case ERROR:
                EOSLog.OverlayInternal.Error(logString);
                break;
        }

        // Returning true marks the message as handled, so WebView does not log it a second time
        // itself.
        return true;
    }

    // These callbacks are associated with webview functionalities that we dont support and it might be unexpected / indication of a problem if we see these

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The overlay does not use the features behind these callbacks, so each call is logged as
        // an error and then falls back to the platform default.
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onCreateWindow");
        // We need to return false to kick off the default implementaion
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsAlert");
        // We need to return false to kick off the default implementaion
        return false;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
        // We need to return false to kick off the default implementaion
        return false;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
        // We need to return false to kick off the default implementaion
        return false;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
        // We need to return false to kick off the default implementaion
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The callback is never invoked, so no location access is granted.
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Every request is denied, whatever resource it asks for.
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");
        // Deny any potential request
        request.deny();
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
        // We need to return false to kick off the default implementaion
        return false;
    }
}
