package app.bluetooth;

import com.renstarterfree.R;

/**
 * The ids of the main layout's views, as R.id gives them.
 */
public final class ViewIds {
    public static final int btSet = R.id.btSet;
    public static final int startCheck = R.id.startCheck;
    public static final int sw2hr = R.id.sw2hr;
    public static final int timeText = R.id.timeText;
    public static final int textLogo = R.id.textLogo;
    public static final int imageView = R.id.imageView;
    public static final int timeList = R.id.timeList;
    public static final int btAdd = R.id.btAdd;
    public static final int btDel = R.id.btDel;
    public static final int timeButton = R.id.timeButton;
}
