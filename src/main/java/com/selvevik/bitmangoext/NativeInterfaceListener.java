package com.selvevik.bitmangoext;

/**
 * Callbacks from bitmangoext back to Unity; Unity's C# side implements it and hands it in with
 * bitmangoext.setListener.
 */
public interface NativeInterfaceListener {
    /**
     * The tests expect HasPermission's codes here: 0 undeclared, 1 denied, 2 granted.
     */
    void OnPermissionGranted(int result);

    void alertButtonClicked(String button);

    void alertButtonCanceled();
}
