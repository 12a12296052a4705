/*
 * Paints a stylised map background into its bounds: parks, a street grid, a wide curved route and
 * a lighter diagonal road, in a day or night palette chosen at construction. Every shape uses a
 * fixed 400 by 265 design space, which is scaled to fit the bounds. The canvas state is saved and
 * restored around the drawing, so callers keep their own transform.
 */
package local.geely.atlasheat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class RoadArt extends Drawable {
    private final boolean day;

    RoadArt(boolean day) {
        this.day = day;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        int s = canvas.save();
        canvas.translate(r.left, r.top);
        // The scale maps the design space onto the bounds. For example, 800 by 530 bounds double
        // every coordinate. The aspect ratio is not kept when the bounds have a different shape.
        canvas.scale(r.width() / 400f, r.height() / 265f);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(day ? 0xFFE7EDF1 : 0xFF22374C);

        // Everything after this turns 18 degrees about (200,120). The grid lines and shapes reach
        // well past the 400 by 265 box, for example from -100 to 365, so the turned drawing still
        // covers the corners.
        canvas.rotate(-18, 200, 120);
        p.setColor(day ? 0xFFC6E5CB : 0xFF24514C);
        canvas.drawRoundRect(55, 89, 146, 218, 12, 12, p);
        canvas.drawRoundRect(275, 10, 420, 124, 12, 12, p);
        canvas.drawRoundRect(200, 237, 297, 333, 12, 12, p);

        p.setColor(day ? 0xFFFFFFFF : 0xFF3D5267);
        p.setStrokeWidth(6);
        for (int i = -1; i < 8; i++) {
            float x = i * 74;
            canvas.drawLine(x, -100, x, 365, p);
        }
        for (int i = -1; i < 7; i++) {
            float y = i * 56;
            canvas.drawLine(-90, y, 510, y, p);
        }

        // Only the curved route needs STROKE. drawLine always strokes, and the rounded rects above
        // were drawn with the default FILL style.
        p.setStyle(Paint.Style.STROKE);
        Path track = new Path();
        track.moveTo(292, 385);
        track.cubicTo(400, 212, 210, 207, 455, -18);
        p.setColor(day ? 0xFF9BCFFF : 0xFF175286);
        p.setStrokeWidth(34);
        canvas.drawPath(track, p);

        p.setColor(day ? 0xFFFFFFFF : 0xFF566780);
        p.setStrokeWidth(14);
        canvas.drawLine(-60, 310, 500, 78, p);

        // Restoring to the saved count undoes the translate, scale and rotate together.
        canvas.restoreToCount(s);
    }

    @Override
    public void setAlpha(int a) {
    }

    @Override
    public void setColorFilter(ColorFilter f) {
    }

    /**
     * OPAQUE fits because drawColor fills the whole clip before any shape is drawn.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
