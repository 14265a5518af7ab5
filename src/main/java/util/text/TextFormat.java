/*
 * Static string helpers: plain concatenations, appends to a caller's StringBuilder, and a
 * reflective read of a RecyclerView's label.
 */
package util.text;

import androidx.recyclerview.widget.RecyclerView;

import ext.lib.core.model.Loader;
import ext.lib.core.model.Value;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

public class TextFormat {

    /**
     * For example, concatInt("id", 5) gives "id5"; a null s1 becomes the text "null".
     */
    public static String concatInt(String s1, int n2) {
        return s1 + n2;
    }

    public static String concat(String s1, String s2) {
        return s1 + s2;
    }

    public static String concatThree(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }

    public static String concatValue(String string, Value value) {
        return string + value;
    }

    /**
     * Returns the builder's whole contents, not just the class name, and leaves the name appended
     * in the builder.
     */
    public static String appendClassName(Loader loader, StringBuilder builder) {
        builder.append(loader.getClass().getName());
        return builder.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String addend) {
        builder.append(parser.getPositionDescription()).append(addend);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }

    /**
     * Returns nothing; the caller reads the result from its own builder.
     */
    public static void appendSeparated(StringBuilder builder, String tag, char whichTag, String tagName) {
        builder.append(tag).append(whichTag).append(tagName);
    }

    /**
     * RecyclerView keeps exceptionLabel() package-private, so it is reached by reflection.
     */
    public static String appendViewLabel(RecyclerView recyclerView, StringBuilder sb) throws ReflectiveOperationException {
        Method exceptionLabel = RecyclerView.class.getDeclaredMethod("exceptionLabel");
        // Without this, invoke would throw IllegalAccessException; an absent method throws
        // NoSuchMethodException on the line above.
        exceptionLabel.setAccessible(true);
        sb.append(exceptionLabel.invoke(recyclerView));
        return sb.toString();
    }
}
