/* Plain stand-in for the Tencent QQ open SDK: the result of a sign-in or share. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);
    void onError(UiError e);
    void onCancel();
}
