/*
 * Mutable session record with id, name, priority, status and note; only status and note can change
 * after construction.
 */
package app.chat;

public class Session {

    private long id;

    private String name;

    private int priority;

    private String status;

    private String note;

    /**
     * The only constructor that sets id; the other two leave it 0 and note null unless passed.
     */
    public Session(long id, String name, int priority, String status) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.status = status;
    }

    public Session(String name, int priority, String status) {
        this.name = name;
        this.priority = priority;
        this.status = status;
    }

    public Session(String name, int priority, String status, String note) {
        this.name = name;
        this.priority = priority;
        this.status = status;
        this.note = note;
    }

    public int getPriority() {
        return priority;
    }

    public String getStatus() {
        return status;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
