/*
 * Lets a component expose the logger it writes to and replace it.
 */
package cn.zallelor.rpc;

public interface SiriusLoggerTransmit {

    public SiriusLogger getLog();

    public void setLog(SiriusLogger log);
}
