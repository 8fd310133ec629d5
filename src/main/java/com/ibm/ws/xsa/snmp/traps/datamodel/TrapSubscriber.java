/*
 * Holds one trap destination as three plain strings (host, port and community name), all of which
 * can be changed after construction.
 */
package com.ibm.ws.xsa.snmp.traps.datamodel;

/**
 * This class defines the subscriber to which all state change trap notifications are sent.
 */
public class TrapSubscriber {

    private String host;
    /**
     * The port is kept as text and never checked, so any string given to the constructor or setter
     * is stored unchanged.
     */
    private String port;
    private String community;

    public TrapSubscriber(String host, String port, String com) {
        this.host = host;
        this.port = port;
        community = com;
    }

    public String getHost() {
        return host;
    }

    public void setHostName(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getCommName() {
        return community;
    }

    public void setCommName(String com) {
        community = com;
    }

    /**
     * Prints all three fields, for example TrapSubscriber [host=h, port=162, community=c];
     * CommunityOperations logs subscribers through this text.
     */
    @Override
    public String toString() {
        return "TrapSubscriber [host=" + host
                + ", port=" + port
                + ", community=" + community + "]";
    }

}
