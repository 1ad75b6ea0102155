/* Stand-in for the host framework's class of the same name; the real host supplies it at run time. */
package cn.zallelor.siriuspro.web.R;

/**
 * The host's reply wrapper: a code (0 is success), a message and the data.
 */
public class R {
    private int code;
    private String msg;
    private Object data;

    public int getCode() {
        return code;
    }

    public R setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public R setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public Object getData() {
        return data;
    }

    public R setData(Object data) {
        this.data = data;
        return this;
    }
}
