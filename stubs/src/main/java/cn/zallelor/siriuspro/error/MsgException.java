/* Stand-in for the host framework's class of the same name; the real host supplies it at run time. */
package cn.zallelor.siriuspro.error;

public class MsgException extends RuntimeException {

    public MsgException(int code, String msg) {
        super(msg);
    }
}
