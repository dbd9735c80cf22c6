package com.zenlevio.im.db.dao;

/**
 * Told on the caller's Handler when a batch DAO write has finished.
 */
public interface OnCompleteListener {

    void onCompleted();
}
