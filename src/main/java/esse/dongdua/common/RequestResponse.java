package esse.dongdua.common;

/**
 * Backend answer: code 0 is success, and desc then carries the result (often JSON text); otherwise
 * desc is the error.
 */
public class RequestResponse {
    int code;
    String desc;

    public RequestResponse() {
    }

    public RequestResponse(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
