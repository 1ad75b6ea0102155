/*
 * Logging contract with info, warn and error levels, with an optional throwable for errors.
 */
package cn.zallelor.rpc;

public interface SiriusLogger {

    public void info(String text);

    public void warn(String text);

    public void error(String text);

    public void error(String text, Throwable t);
}
