/*
 * Draws a media control glyph in an 80-unit square centred on the drawable's bounds and scaled to
 * fit them. The play/pause action draws a filled circle with a contrasting pause or play mark. Any
 * other action draws a triangle and a bar, mirrored horizontally for skip-to-previous. One paint
 * carries the given color, alpha and filter for all shapes.
 */
package local.geely.atlasheat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;

final class PlayerIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long action; private final boolean playing;
    PlayerIcon(long action, boolean playing, int color) {
        this.action=action; this.playing=playing; paint.setColor(color);
    }
    /**
     * Matches the 80-unit drawing space, so the intrinsic size draws at scale 1.
     */
    @Override public int getIntrinsicWidth() { return 80; }
    @Override public int getIntrinsicHeight() { return 80; }
    @Override public void draw(Canvas canvas) {
        int saved=canvas.save(); Rect bounds=getBounds(); canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        // The smaller side sets the scale: bounds of 120×160 give 120/80 = 1.5, so the glyph stays
        // square and fits.
        float scale=Math.min(bounds.width(), bounds.height())/80f; canvas.scale(scale, scale);
        if (action==PlaybackState.ACTION_PLAY_PAUSE) {
            // The glyph contrasts with the color of the circle behind it and keeps its alpha.
            boolean light=Color.red(paint.getColor())>=128;
            int button=paint.getColor();
            // The radius of 40 fills the 80-unit square. The glyph takes one of two fixed RGB
            // values, with the top byte copied from the button color to keep its alpha.
            canvas.drawCircle(0,0,40,paint); paint.setColor((light?0x10233E:0xFFFFFF)|(button&0xFF000000));
            if (playing) {
                // Two rounded bars either side of the centre form the pause mark.
                canvas.drawRoundRect(-12,-15,-4,15,2,2,paint);
                canvas.drawRoundRect(4,-15,12,15,2,2,paint);
            } else triangle(canvas,-8,16);
            // The shared paint must get the caller's color back, or the next draw would fill the
            // circle with the glyph color.
            paint.setColor(button);
        } else {
            // Any action other than play/pause and skip-to-previous draws the unmirrored
            // skip-to-next shape.
            if (action==PlaybackState.ACTION_SKIP_TO_PREVIOUS) canvas.scale(-1,1);
            triangle(canvas,-18,9);
            // The bar sits just right of the triangle tip; under the mirror it lands on the left.
            canvas.drawRoundRect(11,-15,18,15,2,2,paint);
        }
        // Undoes the translate, scale and mirror so the canvas returns to the caller unchanged.
        canvas.restoreToCount(saved);
    }
    private void triangle(Canvas canvas,float left,float tip) {
        // Vertical back edge at `left` from −16 to 16, with the point at (`tip`, 0).
        Path path=new Path(); path.moveTo(left,-16); path.lineTo(tip,0); path.lineTo(left,16); path.close();
        canvas.drawPath(path,paint);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
