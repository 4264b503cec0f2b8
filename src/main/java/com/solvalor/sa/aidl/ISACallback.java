package com.solvalor.sa.aidl;

import android.os.IInterface;

/**
 * The callback a client hands to ISAService.requestToken; it travels as a binder.
 */
public interface ISACallback extends IInterface {
}
