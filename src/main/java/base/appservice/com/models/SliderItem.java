/*
 * Holds a caption and an int image value, both set once in the constructor and read through two
 * getters.
 */
package base.appservice.com.models;

/**
 * One captioned step image of the Always-On guide.
 */
public class SliderItem {
    private final String description;
    private final int image;

    public SliderItem(String description, int image) {
        this.description = description;
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public int getImage() {
        return image;
    }
}
