/*
 * Holds one draft of the feedback form as plain mutable fields, which the dao reads and writes
 * through the accessors. addImage fills the image slots in order. toJson turns only the kind,
 * product and answers into the upload body, leaving out the id and every attachment.
 */
package feedback;

import android.net.Uri;

import com.google.gson.JsonObject;

/**
 * The one draft of the advanced feedback form (table advance_feedback, stored by SettingsDao): the
 * kind (0 bug, 1 feature), the product picked, the five answers and up to three images and one
 * video. For each attachment the Name holds its file URI and the Path its content URI.
 */
public class FeedbackEntity {

    private int id;
    private int type;
    private int product;
    /**
     * Answers start empty rather than null, so an untouched question is sent as an empty string.
     */
    private String question1 = "";
    private String question2 = "";
    private String question3 = "";
    private String question4 = "";
    private String question5 = "";
    private String image1Name;
    private String image2Name;
    private String image3Name;
    private String videoName;
    private String image1Path;
    private String image2Path;
    private String image3Path;
    private String videoPath;
    private long videoSize;

    /**
     * Puts an image into the first free of the three image slots; a fourth image is dropped.
     */
    public void addImage(Uri contentUri, Uri fileUri) {
        // A slot counts as free by its Name alone. With slots 1 and 2 filled and image1Name set
        // back to null, the next image goes into slot 1 again.
        if (image1Name == null) {
            // Both URIs are read without a null check, so a null argument throws before any slot
            // changes.
            image1Name = fileUri.toString();
            image1Path = contentUri.toString();
        } else if (image2Name == null) {
            image2Name = fileUri.toString();
            image2Path = contentUri.toString();
        } else if (image3Name == null) {
            image3Name = fileUri.toString();
            image3Path = contentUri.toString();
        }
    }

    /**
     * The answers as sent with the upload, under the table's column names.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // type and product go out as numbers, the answers as strings.
        json.addProperty("type", type);
        json.addProperty("product", product);
        // An answer set to null through its setter is written as a JSON null rather than left out,
        // as Gson's addProperty does.
        json.addProperty("what", question1);
        json.addProperty("where", question2);
        json.addProperty("attention", question3);
        json.addProperty("when", question4);
        json.addProperty("benefit", question5);
        return json;
    }

    /**
     * Plain accessors with no checks. Setting a slot's Name without its Path, or the reverse,
     * leaves the pair out of step, because addImage looks only at the Name.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getProduct() { return product; }
    public void setProduct(int product) { this.product = product; }
    public String getQuestion1() { return question1; }
    public void setQuestion1(String question1) { this.question1 = question1; }
    public String getQuestion2() { return question2; }
    public void setQuestion2(String question2) { this.question2 = question2; }
    public String getQuestion3() { return question3; }
    public void setQuestion3(String question3) { this.question3 = question3; }
    public String getQuestion4() { return question4; }
    public void setQuestion4(String question4) { this.question4 = question4; }
    public String getQuestion5() { return question5; }
    public void setQuestion5(String question5) { this.question5 = question5; }
    public String getImage1Name() { return image1Name; }
    public void setImage1Name(String image1Name) { this.image1Name = image1Name; }
    public String getImage2Name() { return image2Name; }
    public void setImage2Name(String image2Name) { this.image2Name = image2Name; }
    public String getImage3Name() { return image3Name; }
    public void setImage3Name(String image3Name) { this.image3Name = image3Name; }
    public String getVideoName() { return videoName; }
    public void setVideoName(String videoName) { this.videoName = videoName; }
    public String getImage1Path() { return image1Path; }
    public void setImage1Path(String image1Path) { this.image1Path = image1Path; }
    public String getImage2Path() { return image2Path; }
    public void setImage2Path(String image2Path) { this.image2Path = image2Path; }
    public String getImage3Path() { return image3Path; }
    public void setImage3Path(String image3Path) { this.image3Path = image3Path; }
    public String getVideoPath() { return videoPath; }
    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }
    public long getVideoSize() { return videoSize; }
    public void setVideoSize(long videoSize) { this.videoSize = videoSize; }
}
