/*
 * Row linking a shared duplicate key to one message id; messages with the same key form one
 * duplicate group.
 */
package app.chat;

public class Duplicate {
    public String duplicateKey;

    public long messageUid;

    public Duplicate(String duplicateKey, long messageUid){
        this.duplicateKey = duplicateKey;
        this.messageUid = messageUid;
    }

    @Override
    public String toString() {
        return "Duplicate{" +
                "duplicateKey='" + duplicateKey + '\'' +
                ", messageUid='" + messageUid + '\'' +
                '}';
    }

}
