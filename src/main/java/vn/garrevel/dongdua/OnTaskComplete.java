package vn.garrevel.dongdua;

import esse.dongdua.common.RequestResponse;

public interface OnTaskComplete {
    void onSuccess(RequestResponse result);

    void onFail(RequestResponse result);
}
