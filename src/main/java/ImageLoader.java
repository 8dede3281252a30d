import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader {

    /**
     * Returns the resource /name.png, or null when there is none.
     */
    public Image load(final String name) {
        try {
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        }
        catch (IOException ex) {
            return null;
        }
    }
}
