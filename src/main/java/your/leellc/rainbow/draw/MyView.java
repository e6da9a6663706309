/*
 * Keeps finished strokes in an offscreen bitmap and draws the stroke in progress over it; the
 * background colour or image is set as the View's own background, not in the bitmap. onSizeChanged
 * allocates bitmap and bitmapCanvas at the view's size and calls updateBackground, so the other
 * drawing methods need one size change first. drawMarker stamps one point and drawPathMarker a
 * whole path in the given style. Both borrow the caller's Paint and restore its colour, width and
 * path effect before returning.
 */
package your.leellc.rainbow.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class MyView extends View {

    /**
     * Current style; drawStrokeShape switches on it instead of on drawMarker's style argument, and
     * onDraw passes it to drawPathMarker.
     */
    int styleIndex = 0;
    public Bitmap bitmap;
    /**
     * In-progress stroke drawn by onDraw; the star and heart styles of drawStrokeShape replace it
     * with their shape and then reset it.
     */
    public Path path;
    public Context context;

    public Canvas bitmapCanvas;
    public Paint bitmapPaint;
    public Paint strokePaint;
    public Paint penPaint;
    public int backgroundColor = Color.WHITE;
    public int colorIndex = 0;


    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(6);

        penPaint = new Paint();
        penPaint.setAntiAlias(true);
        penPaint.setDither(true);
        penPaint.setColor(0xFFFF0000);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeWidth(6);

        path = new Path();
    }

    /**
     * The notch between the lobes lands at (x, y) and the tip ht * 3 / 4 below it, drawn as two
     * mirrored cubics. For x = y = 100, wd = 50, ht = 30: left is 75 and top is 92.5, so the path
     * starts at (100, 100) and both curves meet at the tip (100, 122.5).
     */
    private Path createHeartPath(float x, float y, float wd, float ht) {
        float left = x - wd / 2;
        float top = y - ht / 4;
        Path heartPath = new Path();
        heartPath.moveTo(left + wd / 2, top + ht / 4);
        heartPath.cubicTo(left + wd / 5, top, left + wd / 4, top + ht * 4 / 5, left + wd / 2, top + ht);
        heartPath.cubicTo(left + wd * 3 / 4, top + ht * 4 / 5, left + wd * 4 / 5, top, left + wd / 2, top + ht / 4);
        return heartPath;
    }

    // Star with n points, alternating between the outer and the inner radius
    private Path createStarPath(int n, float cx, float cy, float innerRadius, float outerRadius) {
        // Outer points lie at multiples of 2π / n from the +x axis, and inner points half a step
        // later. For n = 5 that puts outer points every 72 degrees and inner ones at 36, 108 and
        // so on. Coordinates are truncated to whole pixels.
        double sectorStep = 2 * Math.PI / n;
        double angleOffset = Math.PI / n;
        Path polygonPath = new Path();
        polygonPath.moveTo((int)(cx + outerRadius * Math.cos(0)), (int)(cy + outerRadius * Math.sin(0)));
        polygonPath.lineTo((int)(cx + innerRadius * Math.cos(angleOffset)), (int)(cy + innerRadius * Math.sin(angleOffset)));
        // i = n lands back on angle 2π, the first outer point, which closes the outline without
        // close(); the final inner point repeats the first one.
        for (int i = 1; i <= n; i++) {
            double angle = sectorStep * i;
            polygonPath.lineTo((int)(cx + outerRadius * Math.cos(angle)), (int)(cy + outerRadius * Math.sin(angle)));
            polygonPath.lineTo((int)(cx + innerRadius * Math.cos(angle + angleOffset)), (int)(cy + innerRadius * Math.sin(angle + angleOffset)));
        }
        return polygonPath;
    }

    // Dash stamp for one color band; kind selects the band's offset from the path
    private static Path createMarkerPath(int opt, float sz, int kind, int numColor) {
        // d is half of one band's width, so numColor bands of 2d add up to sz across the path; sz
        // = 30 gives three dots of radius 5 (opt 0) or five bars 6 tall (opt 1).
        float d = sz / (numColor * 2);
        Path markerPath = new Path();
        // Kind 0 is centred on the path, kinds 1 and 2 sit one band to either side, and kinds 3
        // and 4 sit two bands out. So opt 0 spans -3d to 3d and opt 1 spans -5d to 5d; any other
        // kind gives an empty path.
        switch (kind) {
            case 0:
                if (opt == 0) {
                    markerPath.addCircle(0, 0, d, Path.Direction.CCW);
                } else {
                    markerPath.moveTo(0, d);
                    markerPath.lineTo(2, d);
                    markerPath.lineTo(2, -d);
                    markerPath.lineTo(0, -d);
                }
                break;
            case 1:
                if (opt == 0) {
                    markerPath.addCircle(0, 2 * d, d, Path.Direction.CCW);
                } else {
                    markerPath.moveTo(0, 3 * d);
                    markerPath.lineTo(2, 3 * d);
                    markerPath.lineTo(2, d);
                    markerPath.lineTo(0, d);
                }
                break;
            case 2:
                if (opt == 0) {
                    markerPath.addCircle(0, -2 * d, d, Path.Direction.CCW);
                } else {
                    markerPath.moveTo(0, -3 * d);
                    markerPath.lineTo(2, -3 * d);
                    markerPath.lineTo(2, -d);
                    markerPath.lineTo(0, -d);
                }
                break;
            case 3:
                if (opt == 0) {
                    markerPath.addCircle(0, 4 * d, d, Path.Direction.CCW);
                } else {
                    markerPath.moveTo(0, 5 * d);
                    markerPath.lineTo(2, 5 * d);
                    markerPath.lineTo(2, 3 * d);
                    markerPath.lineTo(0, 3 * d);
                }
                break;
            case 4:
                if (opt == 0) {
                    markerPath.addCircle(0, -4 * d, d, Path.Direction.CCW);
                } else {
                    markerPath.moveTo(0, -5 * d);
                    markerPath.lineTo(2, -5 * d);
                    markerPath.lineTo(2, -3 * d);
                    markerPath.lineTo(0, -3 * d);
                }
                break;
            default:
                break;
        }
        return markerPath;
    }

    /**
     * Makes one pass per colour band, each with its own PathDashPathEffect, so color needs at
     * least numColor entries. ROTATE turns every stamp to the path's direction, which makes the y
     * offsets from createMarkerPath perpendicular to the stroke. mode 0 stamps along path0; any
     * other mode stamps around a circle of diameter sz at (xpos, ypos). The last effect and colour
     * stay on paint.
     */
    private void drawPathWithDashes(int opt, int[] color, float xpos, float ypos, Canvas canvas, Path path0, Paint paint, float sz, int mode) {
        float ph;
        int numColor;
        // opt 0 places round stamps sz / 3 apart with three colours; otherwise the 2-pixel bars
        // advance 1 pixel with five colours, so they overlap into solid stripes.
        if (opt == 0) {
            ph = sz / 3;
            numColor = 3;
        }
        else {
            ph = 1;
            numColor = 5;
        }
        for (int i = 0; i < numColor; i++) {
            paint.setPathEffect(new PathDashPathEffect(createMarkerPath(opt, sz, i, numColor), ph, 0, PathDashPathEffect.Style.ROTATE));
            paint.setColor(color[i]);
            if (mode == 0) {
                canvas.drawPath(path0, paint);
            }
            else {
                canvas.drawCircle(xpos, ypos, sz / 2, paint);
            }
        }
    }

    /**
     * After the View background is set, the whole drawing bitmap is cleared to transparent, so any
     * strokes in it are lost. bitmapCanvas must already exist from onSizeChanged.
     */
    public void updateBackground() {
        if (DrawSettings.hasBackgroundImage) {
            BitmapDrawable dw = new BitmapDrawable(context.getResources(), createBackgroundBitmap());
            this.setBackground(dw);
        }
        else {
            this.setBackgroundColor(backgroundColor);
        }
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /**
     * Stamps one shape of size sz, taken from paint1's stroke width, centred at (xpos, ypos) in
     * DrawSettings.colors[ndx], always onto bitmapCanvas. Styles 2, 3, 5, 6 and 7 outline a
     * circle, square, X, plus and one diagonal; 8 and 12 outline a star or heart. Styles 4, 9 and
     * 13 fill a square, star or heart and then outline it in translucent white, putting
     * strokePaint back to STROKE for later calls. Other styles draw nothing.
     */
    public void drawStrokeShape(int style, float xpos, float ypos, Paint paint1, Paint paint2, int ndx) {
        float sz;
        switch (style) {
            case 2:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                bitmapCanvas.drawCircle(xpos, ypos, sz / 2, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                break;
            case 3:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                bitmapCanvas.drawRect(xpos - sz / 2, ypos - sz / 2, xpos + sz / 2, ypos + sz / 2, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                break;
            case 4:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                paint2.setStyle(Paint.Style.FILL);
                bitmapCanvas.drawRect(xpos - sz / 2, ypos - sz / 2, xpos + sz / 2, ypos + sz / 2, paint2);
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setColor(0xA0FFFFFF);
                bitmapCanvas.drawRect(xpos - sz / 2, ypos - sz / 2, xpos + sz / 2, ypos + sz / 2, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                break;
            case 5:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                bitmapCanvas.drawLine(xpos - sz / 2, ypos - sz / 2, xpos + sz / 2, ypos + sz / 2, paint2);
                bitmapCanvas.drawLine(xpos + sz / 2, ypos - sz / 2, xpos - sz / 2, ypos + sz / 2, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                break;
            case 6:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                bitmapCanvas.drawLine(xpos - sz / 2, ypos, xpos + sz / 2, ypos, paint2);
                bitmapCanvas.drawLine(xpos, ypos - sz / 2, xpos, ypos + sz / 2, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                break;
            case 7:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                bitmapCanvas.drawLine(xpos + sz / 2, ypos - sz / 2, xpos - sz / 2, ypos + sz / 2, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                break;
            case 8:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                // Notches sit at sz / 4 and points at sz / 2 from the centre, so sz = 40 gives 10
                // and 20.
                path = createStarPath(5, xpos, ypos, sz / 4, sz / 2);
                bitmapCanvas.drawPath(path, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                // Reset empties the shared path field so onDraw does not later draw the star as
                // the stroke in progress.
                path.reset();
                break;
            case 9:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                path = createStarPath(5, xpos, ypos, sz / 4, sz / 2);
                paint2.setColor(DrawSettings.colors[ndx]);
                paint2.setStyle(Paint.Style.FILL);
                bitmapCanvas.drawPath(path, paint2);
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setColor(0xA0FFFFFF);
                bitmapCanvas.drawPath(path, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                path.reset();
                break;
            case 12:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                paint2.setColor(DrawSettings.colors[ndx]);
                // Width is 5 / 3 of height: sz = 30 gives a 50 by 30 heart with its tip 22.5 below
                // (xpos, ypos).
                path = createHeartPath(xpos, ypos, 5 * sz / 3, sz);
                bitmapCanvas.drawPath(path, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                path.reset();
                break;
            case 13:
                sz = paint1.getStrokeWidth();
                paint2.setStrokeWidth(1.5f * DrawGlobals.replaySizeScale);
                path = createHeartPath(xpos, ypos, 5 * sz / 3, sz);
                paint2.setColor(DrawSettings.colors[ndx]);
                paint2.setStyle(Paint.Style.FILL);
                bitmapCanvas.drawPath(path, paint2);
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setColor(0xA0FFFFFF);
                bitmapCanvas.drawPath(path, paint2);
                ndx = (ndx + 1) % DrawSettings.colors.length;
                path.reset();
                break;
        }
    }

    /**
     * Stamps one point: colour and width are saved, FILL is set and the style draws, then colour
     * and width come back with STROKE and no path effect. Styles 2 to 9, 12 and 13 go to
     * drawStrokeShape. That method switches on styleIndex, not on style, and draws onto
     * bitmapCanvas whatever canvas is passed here.
     */
    public void drawMarker(Canvas canvas, float xpos, float ypos, int style, Paint paint, int ndx) {
        int color = paint.getColor();
        float sz = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.FILL);

        switch (style) {
            // Eraser: CLEAR turns the disc of diameter sz transparent so the View background shows
            // through; the transfer mode is then dropped so later draws composite normally.
            case 0:
                paint.setMaskFilter(null);
                paint.setColor(Color.TRANSPARENT);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(xpos, ypos, sz / 2, paint);
                paint.setXfermode(null);
                break;
            case 1:
                paint.setColor(0xFFFF0000);
                canvas.drawCircle(xpos, ypos, sz / 2, paint);
                break;
            case 2:
                // Each case passes the colour index one below its style: style 2 uses
                // DrawSettings.colors[1], style 9 uses colors[8], and 12 and 13 use index 0.
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 1);
                break;
            case 3:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 2);
                break;
            case 4:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 3);
                break;
            case 5:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 4);
                break;
            case 6:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 5);
                break;
            case 7:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 6);
                break;
            case 8:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 7);
                break;
            case 9:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 8);
                break;
            case 10:
                {
                    paint.setMaskFilter(null);
                    // Draws a ring of five stripes, diameter sz, around the point, coloured from
                    // DrawSettings.presetColors; style 11 draws three rows of dots instead.
                    drawPathWithDashes(1, DrawSettings.presetColors, xpos, ypos, canvas, null, paint, sz, 1);
                }
                break;
            case 11:
                {
                    paint.setMaskFilter(null);
                    drawPathWithDashes(0, DrawSettings.presetColors, xpos, ypos, canvas, null, paint, sz, 1);
                }
                break;
            case 12:
            case 13:
                drawStrokeShape(styleIndex, xpos, ypos, paint, strokePaint, 0);
                break;
            default:
                paint.setMaskFilter(null);
                break;
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sz);
        paint.setColor(color);
    }

    /**
     * Path counterpart of drawMarker: style 0 erases along path at paint's width, and 10 and 11
     * lay the five-stripe or three-dot bands along it. Other styles draw nothing. paint's style is
     * left as it is, so a STROKE paint such as penPaint is expected.
     */
    public void drawPathMarker(Canvas canvas, Path path, int style, Paint paint, int ndx) {
        int color = paint.getColor();
        float sz = paint.getStrokeWidth();

        switch (style) {
            case 0:
                paint.setMaskFilter(null);
                paint.setColor(Color.TRANSPARENT);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPath(path, paint);
                paint.setXfermode(null);
                break;
            case 10:
                paint.setMaskFilter(null);
                drawPathWithDashes(1, DrawSettings.presetColors, 0, 0, canvas, path, paint, sz, 0);
                break;
            case 11:
                paint.setMaskFilter(null);
                drawPathWithDashes(0, DrawSettings.presetColors, 0, 0, canvas, path, paint, sz, 0);
                break;
            default:
                paint.setMaskFilter(null);
                break;
        }
        paint.setPathEffect(null);
        paint.setStrokeWidth(sz);
        paint.setColor(color);
    }

    /**
     * Returns a new bitmap the size of the drawing layer. With a background image the drawing
     * layer is cleared first, so the result holds only the image. Without one, the result is
     * backgroundColor with the current strokes on top, a flattened copy of the picture.
     */
    public Bitmap createBackgroundBitmap() {
        Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(bmp);
        if (DrawSettings.hasBackgroundImage) {
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Centres the chosen image on a canvasWidth by canvasHeight area; a larger image gets
            // negative offsets and is cropped evenly.
            int left = (DrawSettings.canvasWidth - DrawSettings.bitmap.getWidth()) / 2;
            // A 1080 by 1920 canvas and a 1200 by 1600 image give left -60, trimming 60 pixels on
            // each side, and top 160.
            int top = (DrawSettings.canvasHeight - DrawSettings.bitmap.getHeight()) / 2;
            resultCanvas.drawBitmap(DrawSettings.bitmap, left, top, bitmapPaint);
        }
        else resultCanvas.drawColor(backgroundColor);
        resultCanvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        return bmp;
    }

    /**
     * Draws the committed strokes first, then the in-progress path with penPaint, on the screen
     * canvas only; nothing here writes into bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        drawPathMarker(canvas, path, styleIndex, penPaint, backgroundColor);
    }

    /**
     * Each resize swaps in a blank bitmap of the new size, so earlier strokes are not carried
     * over. bitmapCanvas must exist before updateBackground draws into it. bitmapPaint is created
     * only afterwards, so a createBackgroundBitmap call from the first updateBackground passes a
     * null paint, which Canvas.drawBitmap accepts.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        updateBackground();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        // Set after updateBackground; later resizes go back to white until an f command runs.
        backgroundColor = Color.WHITE;
    }
}
