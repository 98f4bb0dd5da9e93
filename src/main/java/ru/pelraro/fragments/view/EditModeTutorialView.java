/*
 * Full-screen overlay that fills with a dim colour and draws white rings of avatar size around two
 * points. It does nothing visible beyond the dimming until setAvatarsParams supplies the points
 * and the size. The points are in window coordinates, and onDraw shifts them by the view's own
 * window position. AvatarsParams is Parcelable, so the points can be passed through an Intent or
 * Bundle and rebuilt in the same field order.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the screen and rings two avatars of the message list, to show that tapping an avatar
 * selects its message. The points are the avatars' centres in window coordinates.
 */
public class EditModeTutorialView extends View {

    /**
     * Avatar radius in dp: large avatars are shown with snippets.
     */
    public enum AvatarsSize {
        LARGE(24), SMALL(18);

        /**
         * Converted to pixels with the display density in onDraw; for example, LARGE at density 3
         * is 72 px.
         */
        private final int radiusDp;

        AvatarsSize(int radiusDp) {
            this.radiusDp = radiusDp;
        }
    }

    private static final int DIM_COLOR = 0xB0000000;

    /**
     * The stroke width is 2 dp, for example 4 px at density 2.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so onDraw allocates no array.
     */
    private final int[] location = new int[2];
    private AvatarsParams avatarsParams;

    public EditModeTutorialView(Context context) {
        this(context, null);
    }

    public EditModeTutorialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditModeTutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setAvatarsParams(AvatarsParams avatarsParams) {
        this.avatarsParams = avatarsParams;
        // invalidate makes the new rings show on the next frame.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dim layer is drawn even without params, so the screen darkens at once.
        canvas.drawColor(DIM_COLOR);
        if (avatarsParams == null) {
            return;
        }
        getLocationInWindow(location);
        float radius = avatarsParams.size.radiusDp * getResources().getDisplayMetrics().density;
        for (Point point : new Point[]{avatarsParams.first, avatarsParams.second}) {
            // Window coordinates minus the view's own window origin give canvas coordinates. For
            // example, a centre at (100, 400) with the view at (0, 75) is drawn at (100, 325).
            canvas.drawCircle(point.x - location[0], point.y - location[1], radius, ringPaint);
        }
    }

    public static class AvatarsParams implements Parcelable {

        private final Point first;
        private final Point second;
        private final AvatarsSize size;

        public AvatarsParams(Point first, Point second, AvatarsSize size) {
            this.first = first;
            this.second = second;
            this.size = size;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match createFromParcel: first x, first y, second x, second y,
            // then the size name.
            dest.writeInt(first.x);
            dest.writeInt(first.y);
            dest.writeInt(second.x);
            dest.writeInt(second.y);
            dest.writeString(size.name());
        }

        public static final Creator<AvatarsParams> CREATOR = new Creator<AvatarsParams>() {
            @Override
            public AvatarsParams createFromParcel(Parcel source) {
                // Java evaluates the constructor arguments left to right, so x is read before y.
                Point first = new Point(source.readInt(), source.readInt());
                Point second = new Point(source.readInt(), source.readInt());
                // The size travels by name, so renaming an AvatarsSize constant breaks restoring a
                // parcel made before the rename.
                return new AvatarsParams(first, second, AvatarsSize.valueOf(source.readString()));
            }

            @Override
            public AvatarsParams[] newArray(int size) {
                return new AvatarsParams[size];
            }
        };
    }
}
