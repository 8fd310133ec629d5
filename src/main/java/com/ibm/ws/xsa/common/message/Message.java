package com.ibm.ws.xsa.common.message;

/**
 * The <code>Message</code> holds the data for a single message.
 */
public class Message {

    private Long id;
    
    private String severity;
    
    private String message;
    
    private Long timestamp;
    
    private String source;

    private Long timeReceived;
    
    /**
     * Nothing is checked, so any field may be null. The comparators unbox id and timestamp and
     * call methods on the strings, which throw on null. They order by timestamp, never by
     * timeReceived.
     */
    public Message(Long id, String severity, String message, Long timestamp, String source, Long timeReceived) {
        super();
        this.id = id;
        this.severity = severity;
        this.message = message;
        this.timestamp = timestamp;
        this.source = source;
        this.timeReceived = timeReceived;
    }
    
    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @return the severity
     */
    public String getSeverity() {
        return severity;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * @return the timeReceived
     */
    public Long getTimeReceived() {
        return timeReceived;
    }
}
