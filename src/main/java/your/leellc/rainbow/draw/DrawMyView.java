/*
 * Captures finger strokes and draws them onto an offscreen bitmap that onDraw copies to the
 * screen. Touch events pass through touchDown, touchMove and touchUp, which draw with the selected
 * tool and append text commands to DrawSettings.textBuffer. replayLog parses those commands back,
 * so a drawing can be rebuilt from its log. Pen color and width are kept in defaultPaint, and
 * canvas size, offsets and scale come from the static DrawSettings and DrawGlobals. onSizeChanged
 * must run before any drawing because it creates cacheBitmap and cacheCanvas.
 */
package your.leellc.rainbow.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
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
import android.view.MotionEvent;
import android.view.View;

/**
 * Log lines are a letter followed by space-separated integers. The letters are V, f, C, W, B, S,
 * M, T, P and E. touchMove and touchUp write S, M, T and P, and replayLog reads all of them.
 */
@SuppressLint("ParserError")
/**
 * DrawMyView.java
 * 绘画视图的主要实现
 */
public class DrawMyView extends View {
    /**
     * Used by updateBackground and buildBitmap when no background image is set, and replaced by an
     * "f" command during replay.
     */
    public int backgroundColor;       // 绘画部分背景色
    /**
     * Tool 0 clears pixels. Tool 1 paints segments in cycling colors. Tools 2–9, 12 and 13 stamp
     * shapes while moving, and tools 10 and 11 draw striped dash strokes that are committed on
     * touch up.
     */
    public int tool;                  // 绘画时选择的笔刷类型
    public boolean dirty;

    /**
     * Created in onSizeChanged at the view's size. Every committed stroke lands here rather than
     * on the screen canvas.
     */
    public Canvas cacheCanvas;        // 缓存画布
    public Bitmap cacheBitmap;        // 缓存画布对应的 bitmap

    /**
     * Holds the user's pen color and base width. The draw methods change its style, color and
     * width only for the duration of a draw and then put them back.
     */
    public Paint defaultPaint;        // 默认笔刷
    public Paint highlightPaint;      // 彩色笔刷及图形绘画使用的 paint

    public int strokeMode;

    /**
     * The last accepted touch point. For tools 0 and 1 it moves to the segment midpoint, and shape
     * tools leave it unchanged.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private float lastX, lastY;
    /**
     * Index into DrawSettings.colors, reset to 0 on each touch down and advanced modulo the array
     * length, so with three colors it runs 0, 1, 2, 0.
     */
    public int colorIndex;            // 当前颜色序号
    private int iconCount;            // 下一个图标编号

    private boolean moved;            // 是否移动过
    /**
     * Measured in pixels. A move is ignored only when both dx and dy are below 16, so a move of 20
     * px on either axis is accepted.
     */
    private float tolerance = 16;     // 仅当移动位置超过此值才考虑移动

    /**
     * Assigned in onSizeChanged after updateBackground has already run, so that first composite
     * draws with a null paint, which Canvas accepts.
     */
    private Paint bitmapPaint;        // bitmap 使用的 paint

    /**
     * The stroke being built. For tools 0 and 1 it is restarted after every segment, so it holds
     * only the newest segment.
     */
    private Path currentPath;         // 当前笔刷所画 path

    /*****************************************************************************/
    // DrawMyView 构造函数
    public DrawMyView(Context context, AttributeSet attrs) {
        // Both paints start at width 12, and DrawGlobals pen and eraser widths are set to match.
        super(context, attrs);

        // 颜色序号
        colorIndex = 0;

        // 彩色笔刷初始设定
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setDither(true);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setColor(0xFFFF0000);
        highlightPaint.setStrokeWidth(12);

        // 默认笔刷初始设定
        defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);
        defaultPaint.setDither(true);
        defaultPaint.setColor(0xFF000000);
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setStrokeJoin(Paint.Join.ROUND);
        defaultPaint.setStrokeCap(Paint.Cap.ROUND);
        defaultPaint.setStrokeWidth(12);

        DrawGlobals.penWidth = 12;
        DrawGlobals.eraserWidth = 12;
        currentPath = new Path();

        backgroundColor = 0xFFFFFFFF;

        tool = 0;

        // Edit mode 0 starts icon numbering at 0. Otherwise the drawing's IconPOS rows are copied
        // under the filename 'tmp' and numbering continues after the highest existing number.
        if (DrawSettings.editMode == 0) {
            iconCount = 0;
        } else {
            Cursor cursor;
            int count = 0;

            // 将已有文件的图标位置复制到临时记录，并求出最大图标编号
            cursor = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT * FROM IconPOS WHERE Filename = ?", new String[]{DrawSettings.drawingName});
            // iconCount temporarily holds the row count so that it can bound the copy loop.
            iconCount = cursor.getCount();

            // With no matching rows the loop does not run, and iconCount becomes 0 + 1 = 1.
            cursor.moveToFirst();
            for (int i = 0; i < iconCount; i++) {
                // Column 8 is parsed from its second character onward. That text must be an
                // integer or Integer.valueOf throws NumberFormatException.
                int num = Integer.valueOf(cursor.getString(8).substring(1));
                if (num > count) {
                    count = num;
                }
                // Columns 2 to 6 are concatenated into the SQL as ints, while column 8 is passed
                // as a bound argument for IconNum.
                AlbumDatabaseHelper.sharedDatabase.execSQL("INSERT INTO IconPOS(Filename,IconID,StartX,StartY,EndX,EndY,IconNum) values('tmp'," + cursor.getInt(2) + "," + cursor.getInt(3) + "," + cursor.getInt(4) + "," + cursor.getInt(5) + "," + cursor.getInt(6) + ",?)", new Object[]{cursor.getString(8)});
                cursor.moveToNext();
            }
            // The next number is one past the maximum rather than the row count. Rows numbered 2
            // and 9 give 10.
            iconCount = count + 1;
            cursor.close();
        }
    }

    /*****************************************************************************/
    // 动态转换颜色
    public static int[] splitColor(int color) {
        // Shift binds tighter than &, so each element is one byte in A, R, G, B order: 0xFF336699
        // gives [255, 51, 102, 153].
        return new int[]{color >> 24 & 0xFF, color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF};
    }

    /**
     * arr[0] is the command letter and arr[1..4] are A, R, G, B, so "C 255 0 0 255" gives
     * 0xFF0000FF. No masking is done, so each value must stay within 0–255 or it spills into the
     * next byte.
     */
    public static int parseColor(String[] arr) {
        return Integer.valueOf(arr[4]) | Integer.valueOf(arr[3]) << 8 | Integer.valueOf(arr[2]) << 16 | Integer.valueOf(arr[1]) << 24;
    }

    /*****************************************************************************/
    // 动态生成叶子 path
    private Path createLeafPath(float cx, float cy, float w, float h) {
        // x and y are placed so that the starting point (x + w/2, y + h/4) is exactly (cx, cy).
        // One cubic curve runs down to the tip at cy + 3h/4 and a mirrored curve returns.
        float x = cx - w / 2;
        float y = cy - h / 4;
        Path path = new Path();
        path.moveTo(x + w / 2, y + h / 4);
        path.cubicTo(x + w / 5, y, x + w / 4, y + h * 4 / 5, x + w / 2, y + h);
        path.cubicTo(x + w * 3 / 4, y + h * 4 / 5, x + w * 4 / 5, y, x + w / 2, y + h / 4);
        return path;
    }

    /*****************************************************************************/
    // 动态生成 (点数为 n，内外半径为 in、out) 的星形 path
    @SuppressWarnings("SuspiciousNameCombination")
    private Path createStarPath(int n, float x, float y, float in, float out) {
        Path path = new Path();
        // l1 is the angle between outer points and l2 is the half step where the inner points sit.
        // For n = 5 the outer points are at 0°, 72°, 144° and so on, and the inner points at 36°,
        // 108° and so on.
        double l1 = 2 * Math.PI / n;
        double l2 = l1 / 2;
        double x1, y1, x2, y2;

        // 第一个点
        path.moveTo((int) (x + out * Math.cos(0)), (int) (y + out * Math.sin(0)));
        path.lineTo((int) (x + in * Math.cos(l2)), (int) (y + in * Math.sin(l2)));
        // The loop runs through i = n, so the final outer point is at 2π and lands back on the
        // start. Coordinates are truncated to int, so the shape snaps to whole pixels.
        for (int i = 1; i <= n; i++) {
            x1 = x + out * Math.cos(i * l1);
            y1 = y + out * Math.sin(i * l1);
            x2 = x + in * Math.cos(i * l1 + l2);
            y2 = y + in * Math.sin(i * l1 + l2);

            path.lineTo((int) x1, (int) y1);
            path.lineTo((int) x2, (int) y2);
        }

        return path;
    }

    /*****************************************************************************/
    // 生成第 j 条彩色条纹所用的虚线图形（shapeIndex = 0 为圆点，否则为短线）
    private static Path createDashShape(int shapeIndex, float s, int j, int n) {
        // n stripes of width 2r together span s. Stripe j is centered at offsets 0, +2r, −2r, +4r,
        // −4r across the path. With s = 30 and n = 3, r = 5 and the centers are 0, 10 and −10,
        // covering −15 to 15. Any j outside 0–4 returns an empty path.
        float r = s / (n * 2);
        Path path = new Path();
        switch (j) {
            case 0:  // 0 +
                if (shapeIndex == 0) {
                    path.addCircle(0, 0, r, Path.Direction.CCW);
                    break;
                }
                // The non-circle variant is a rectangle 2 px along the path and 2r across it.
                path.moveTo(0, 1 * r);
                path.lineTo(2, 1 * r);
                path.lineTo(2, -1 * r);
                path.lineTo(0, -1 * r);
                break;
            case 1:  // +1 -
                if (shapeIndex == 0) {
                    path.addCircle(0, 2 * r, r, Path.Direction.CCW);
                    break;
                }
                path.moveTo(0, 3 * r);
                path.lineTo(2, 3 * r);
                path.lineTo(2, 1 * r);
                path.lineTo(0, 1 * r);
                break;
            case 2:  // -1 -
                if (shapeIndex == 0) {
                    path.addCircle(0, -2 * r, r, Path.Direction.CCW);
                    break;
                }
                path.moveTo(0, -3 * r);
                path.lineTo(2, -3 * r);
                path.lineTo(2, -1 * r);
                path.lineTo(0, -1 * r);
                break;
            case 3:  // +2 -
                if (shapeIndex == 0) {
                    path.addCircle(0, 4 * r, r, Path.Direction.CCW);
                    break;
                }
                path.moveTo(0, 5 * r);
                path.lineTo(2, 5 * r);
                path.lineTo(2, 3 * r);
                path.lineTo(0, 3 * r);
                break;
            case 4:  // -2 -
                if (shapeIndex == 0) {
                    path.addCircle(0, -4 * r, r, Path.Direction.CCW);
                    break;
                }
                path.moveTo(0, -5 * r);
                path.lineTo(2, -5 * r);
                path.lineTo(2, -3 * r);
                path.lineTo(0, -3 * r);
                break;
        }
        return path;
    }

    /*
     * touchDown：在指定坐标处开始新的路径
     */
    private void touchDown(float x, float y) {
        // Clearing moved lets touchUp tell a tap from a drag. The S log line is written later, on
        // the first accepted move.
        currentPath.reset();
        currentPath.moveTo(x, y);
        colorIndex = 0;
        lastX = x;
        lastY = y;
        moved = false;
    }

    /*****************************************************************************/
    /*
     * touchUp：完成绘画并将结果保存到日志
     */
    private void touchUp() {
        // After a drag, only tools 0, 10 and 11 draw anything in drawPathStroke, since the other
        // tools already drew during touchMove. "T" closes the logged stroke.
        if (moved) {
            drawPathStroke(cacheCanvas, currentPath, tool, defaultPaint, backgroundColor);

            currentPath.reset();
            DrawSettings.textBuffer.append("T\n");
        } else {
            // A tap with no accepted move draws a single dot or stamp at the touch-down point and
            // logs it as "P" instead of S/M/T.
            drawPoint(cacheCanvas, lastX, lastY, tool, defaultPaint, backgroundColor);

            // Point coordinates are logged in pen space, not screen pixels: x scales by
            // drawPenSpace/canvasWidth and y has drawOffsetY removed first, then scales by
            // drawPenSpace/canvasHeight. Adding 0.5 before the cast rounds to the nearest integer.
            // With drawPenSpace 1000 and canvasWidth 500, x = 123.4 logs as 247.
            DrawSettings.textBuffer.append("P " + (int) ((lastX * DrawGlobals.drawPenSpace / DrawSettings.canvasWidth) + 0.5) + " " + (int) (((lastY - DrawGlobals.drawOffsetY) * DrawGlobals.drawPenSpace / DrawSettings.canvasHeight) + 0.5) + "\n");

        }
        moved = false;
    }

    /*****************************************************************************/
    // 更新背景设定
    public void updateBackground() {
        // cacheBitmap must already exist, because buildBitmap reads its size. This is why
        // onSizeChanged calls this only after creating it.
        if (DrawSettings.hasBackgroundImage) {
            setBackground(new BitmapDrawable(getResources(), buildBitmap()));
        } else {
            setBackgroundColor(backgroundColor);
        }
        // Clearing the cache erases all strokes, so changing the background also resets the
        // drawing area.
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /*
     * touchMove：指定坐标处绘画一个所设笔刷产生图形及推进颜色位置
     */
    private void touchMove(float x, float y) {
        // dx and dy are measured from lastX and lastY, which is the midpoint for tools 0 and 1 and
        // the touch-down point for shape tools.
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx < tolerance && dy < tolerance)
            return;

        // "S" records where the stroke began, using the touch-down point, just before its first
        // "M". A drag therefore logs S, M, M, …, T.
        if (!moved) {
            DrawSettings.textBuffer.append("S " + (int) ((lastX * DrawGlobals.drawPenSpace / DrawSettings.canvasWidth) + 0.5) + " " + (int) (((lastY - DrawGlobals.drawOffsetY) * DrawGlobals.drawPenSpace / DrawSettings.canvasHeight) + 0.5) + "\n");
        }
        // The raw touch point is logged even when lastX and lastY move to a midpoint, and
        // replayLog recomputes the same midpoints from these points.
        DrawSettings.textBuffer.append("M " + (int) ((x * DrawGlobals.drawPenSpace / DrawSettings.canvasWidth) + 0.5) + " " + (int) (((y - DrawGlobals.drawOffsetY) * DrawGlobals.drawPenSpace / DrawSettings.canvasHeight) + 0.5) + "\n");

        // The previous point is the control point and the midpoint is the end. From last (0,0) to
        // (20,0) the curve ends at (10,0), which keeps joints smooth.
        currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

        switch (tool) {
            // Tools 10, 11 and any other value only grow the path here. The whole path is drawn at
            // touch up and previewed in onDraw.
            default:
                lastX = x;
                lastY = y;
                break;
            // Each segment is cleared from the cache as soon as it is drawn, then a fresh path
            // starts at the midpoint so the next segment continues from it.
            case 0:
                highlightPaint.setMaskFilter(null);
                highlightPaint.setStrokeWidth(defaultPaint.getStrokeWidth() * DrawGlobals.drawSizeScale);
                highlightPaint.setColor(Color.TRANSPARENT);
                highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                cacheCanvas.drawPath(currentPath, highlightPaint);

                lastX = (x + lastX) / 2;
                lastY = (y + lastY) / 2;

                currentPath.close();
                currentPath = new Path();
                currentPath.reset();
                currentPath.moveTo(lastX, lastY);

                highlightPaint.setXfermode(null);
                break;
            // Each segment takes the next color, so color changes every accepted move rather than
            // by length.
            case 1:
                highlightPaint.setStrokeWidth(defaultPaint.getStrokeWidth() * DrawGlobals.drawSizeScale);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                cacheCanvas.drawPath(currentPath, highlightPaint);
                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;

                lastX = (x + lastX) / 2;
                lastY = (y + lastY) / 2;

                currentPath.close();
                currentPath = new Path();
                currentPath.reset();
                currentPath.moveTo(lastX, lastY);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
                // The shape is stamped at the raw touch point. lastX and lastY are not advanced,
                // and replayLog restores x and y in the same way so a replay stamps at the same
                // places.
                drawShape(tool, x, y, defaultPaint, highlightPaint, colorIndex);
                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                break;
        }

        moved = true;
    }

    /**
     * drawDashPattern：用多条彩色虚线绘画路径（type = 0）或圆（type != 0）
     */
    private void drawDashPattern(int slashIndex, int[] presetColor, float x, float y, Canvas canvas, Path path, Paint paint, float diameter, int type) {
        // slashIndex 0 gives 3 stripes of dots spaced a third of the diameter apart; with diameter
        // 30, dots of radius 5 repeat every 10 px. Any other value gives 5 stripes of 2 px bars
        // repeated every 1 px, which overlap into solid bands.
        int k;
        float advance;
        if (slashIndex == 0) {
            k = 3;
            advance = diameter / 3;
        } else {
            k = 5;
            advance = 1;
        }
        for (int j = 0; j < k; j++) {
            // presetColor must have at least k entries, which is 3 or 5.
            paint.setColor(presetColor[j]);
            // ROTATE turns each stamp to follow the path direction, so the stripes stay across the
            // stroke.
            paint.setPathEffect(new PathDashPathEffect(createDashShape(slashIndex, diameter, j, k), advance, 0, PathDashPathEffect.Style.ROTATE));
            // type 0 strokes the given path. Any other type strokes a circle of the given diameter
            // around (x, y), and the path may then be null.
            if (type == 0) {
                canvas.drawPath(path, paint);
            } else {
                canvas.drawCircle(x, y, diameter / 2, paint);
            }
        }
    }

    private void drawPoint(Canvas canvas, float x, float y, int tool, Paint defaultPaint, int background) {
        // With drawSizeScale 0 every size would be 0, so nothing is drawn. The same guard appears
        // in the other draw methods.
        if (DrawGlobals.drawSizeScale == 0) {
            return;
        }
        // The color and base width are saved here and restored at the end, so the pen settings
        // survive the draw.
        int c = defaultPaint.getColor();
        float ow = defaultPaint.getStrokeWidth();
        // With width 12 and scale 2 the dot radius is 12.
        float r = ow * DrawGlobals.drawSizeScale / 2;
        defaultPaint.setStyle(Paint.Style.FILL);
        switch (tool) {
            default:
                defaultPaint.setMaskFilter(null);
                break;
            case 0:
                defaultPaint.setMaskFilter(null);
                defaultPaint.setColor(Color.TRANSPARENT);
                defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(x, y, r, defaultPaint);

                defaultPaint.setXfermode(null);
                break;
            case 1:
                // The tap dot for tool 1 always uses the fixed color 0xffff0000, not the cycling
                // colors.
                defaultPaint.setColor(0xffff0000);
                canvas.drawCircle(x, y, r, defaultPaint);

                break;

            case 10:
                defaultPaint.setMaskFilter(null);
                drawDashPattern(1, DrawSettings.presetColors, x, y, canvas, null, defaultPaint, r * 2, 1);
                break;

            case 11:
                defaultPaint.setMaskFilter(null);
                drawDashPattern(0, DrawSettings.presetColors, x, y, canvas, null, defaultPaint, r * 2, 1);
                break;

            case 2:
                // For taps, each shape tool 2–9 uses color index tool − 1, so tool 2 uses
                // colors[1] and tool 9 uses colors[8]. The colors array therefore needs at least
                // nine entries.
                drawShape(tool, x, y, defaultPaint, highlightPaint, 1);
                break;

            case 3:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 2);
                break;

            case 4:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 3);
                break;

            case 5:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 4);
                break;

            case 6:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 5);
                break;

            case 7:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 6);
                break;

            case 8:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 7);
                break;

            case 9:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 8);
                break;

            case 12:
            case 13:
                drawShape(tool, x, y, defaultPaint, highlightPaint, 0);
                break;
        }

        // FILL was set for dots, so STROKE is restored for later path strokes.
        defaultPaint.setPathEffect(null);
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setStrokeWidth(ow);
        defaultPaint.setColor(c);
    }

    /**
     * Tools other than 0, 10 and 11 fall into the default case and draw nothing, because their
     * shapes or colored segments were already drawn during moves.
     */
    private void drawPathStroke(Canvas canvas, Path currentPath, int tool, Paint defaultPaint, int backgroundColor) {
        if (DrawGlobals.drawSizeScale == 0) {
            return;
        }

        int color = defaultPaint.getColor();
        float strokeWidth = defaultPaint.getStrokeWidth();
        // The stroke width is scaled by drawSizeScale only for this draw and put back afterwards.
        defaultPaint.setStrokeWidth(strokeWidth * DrawGlobals.drawSizeScale);
        // diameter is the scaled width, for example 12 × 2 = 24, and it sets the total stripe
        // width for the dash tools.
        float diameter = defaultPaint.getStrokeWidth();

        switch (tool) {
            default:
                defaultPaint.setMaskFilter(null);
                break;
            case 0:
                defaultPaint.setMaskFilter(null);
                defaultPaint.setColor(Color.TRANSPARENT);
                defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                canvas.drawPath(currentPath, defaultPaint);
                break;
            case 10:
                defaultPaint.setMaskFilter(null);
                drawDashPattern(1, DrawSettings.presetColors, 0, 0, canvas, currentPath, defaultPaint, diameter, 0);
                break;
            case 11:
                defaultPaint.setMaskFilter(null);
                drawDashPattern(0, DrawSettings.presetColors, 0, 0, canvas, currentPath, defaultPaint, diameter, 0);
                break;
        }

        // The transfer mode is reset for every tool, so the CLEAR mode set for tool 0 does not
        // carry into the next draw.
        defaultPaint.setXfermode(null);
        defaultPaint.setPathEffect(null);
        defaultPaint.setStrokeWidth(strokeWidth);
        defaultPaint.setColor(color);
    }

    // 在 cacheCanvas 上以序号 colorIndex 的颜色绘画一个图形
    public void drawShape(int tool, float x, float y, Paint defaultPaint, Paint highlightPaint, int colorIndex) {
        // This always draws on cacheCanvas, whatever canvas the caller is using. colorIndex must
        // be below DrawSettings.colors.length.
        if (DrawGlobals.drawSizeScale == 0) {
            return;
        }
        float ow, diameter;
        switch (tool) {
            // The shape size is the brush width times drawSizeScale. With width 12 and scale 2 it
            // is 24, giving a circle of radius 12.
            case 2:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                // Shape outlines use a line width of 1.5 × drawSizeScale, independent of the brush
                // width. The brush width sets only the shape size.
                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                cacheCanvas.drawCircle(x, y, diameter / 2, highlightPaint);

                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                break;

            case 3:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                cacheCanvas.drawRect(x - diameter / 2, y - diameter / 2, x + diameter / 2, y + diameter / 2, highlightPaint);
                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                break;

            case 4:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);
                // Tool 4 fills the square first, then outlines it in the fixed color 0xA0FFFFFF.
                // Style is set back to STROKE between the two draws.
                highlightPaint.setStyle(Paint.Style.FILL);

                cacheCanvas.drawRect(x - diameter / 2, y - diameter / 2, x + diameter / 2, y + diameter / 2, highlightPaint);
                highlightPaint.setStyle(Paint.Style.STROKE);

                highlightPaint.setColor(0xA0FFFFFF);
                cacheCanvas.drawRect(x - diameter / 2, y - diameter / 2, x + diameter / 2, y + diameter / 2, highlightPaint);

                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                break;

            case 5:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                // The two diagonals form an X that spans the square of side diameter.
                cacheCanvas.drawLine(x - diameter / 2, y - diameter / 2, x + diameter / 2, y + diameter / 2, highlightPaint);
                cacheCanvas.drawLine(x + diameter / 2, y - diameter / 2, x - diameter / 2, y + diameter / 2, highlightPaint);

                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                break;

            case 6:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                cacheCanvas.drawLine(x - diameter / 2, y, x + diameter / 2, y, highlightPaint);
                cacheCanvas.drawLine(x, y - diameter / 2, x, y + diameter / 2, highlightPaint);

                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                break;

            case 7:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                cacheCanvas.drawLine(x + diameter / 2, y - diameter / 2, x - diameter / 2, y + diameter / 2, highlightPaint);

                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                break;

            case 8:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                // The star's outer radius is half the diameter and its inner radius a quarter, so
                // a diameter of 24 gives radii 12 and 6. currentPath is replaced with the star and
                // then reset.
                currentPath = createStarPath(5, x, y, diameter / 4, diameter / 2);
                cacheCanvas.drawPath(currentPath, highlightPaint);
                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                currentPath.reset();
                break;

            case 9:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                currentPath = createStarPath(5, x, y, diameter / 4, diameter / 2);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                highlightPaint.setStyle(Paint.Style.FILL);
                cacheCanvas.drawPath(currentPath, highlightPaint);
                highlightPaint.setStyle(Paint.Style.STROKE);

                highlightPaint.setColor(0xA0FFFFFF);
                cacheCanvas.drawPath(currentPath, highlightPaint);
                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                currentPath.reset();
                break;

            case 12:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                // The leaf is 5/3 as wide as it is tall, so a diameter of 24 gives a 40 × 24 leaf.
                currentPath = createLeafPath(x, y, 5 * diameter / 3, diameter);
                cacheCanvas.drawPath(currentPath, highlightPaint);
                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                currentPath.reset();
                break;

            case 13:
                ow = defaultPaint.getStrokeWidth();
                diameter = ow * DrawGlobals.drawSizeScale;

                highlightPaint.setStrokeWidth(DrawGlobals.drawSizeScale * 1.5f);
                currentPath = createLeafPath(x, y, 5 * diameter / 3, diameter);
                highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                highlightPaint.setStyle(Paint.Style.FILL);
                cacheCanvas.drawPath(currentPath, highlightPaint);
                highlightPaint.setStyle(Paint.Style.STROKE);

                highlightPaint.setColor(0xA0FFFFFF);
                cacheCanvas.drawPath(currentPath, highlightPaint);
                colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                currentPath.reset();
                break;
        }
    }

    public Bitmap buildBitmap() {
        // The result has the cache's size, with the background drawn first and the strokes laid on
        // top.
        Bitmap result = Bitmap.createBitmap(cacheBitmap.getWidth(), cacheBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (DrawSettings.hasBackgroundImage) {
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The image is centered on the canvas. With a canvas width of 800 and an image width
            // of 600, x0 is 100, and a larger image gives a negative offset and is cropped.
            int x0 = (DrawSettings.canvasWidth - DrawSettings.bitmap.getWidth()) / 2;
            int y0 = (DrawSettings.canvasHeight - DrawSettings.bitmap.getHeight()) / 2;
            canvas.drawBitmap(DrawSettings.bitmap, x0, y0, bitmapPaint);
        } else {
            canvas.drawColor(backgroundColor);
        }

        canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
        return result;
    }

    // 重放 textBuffer 中记录的绘画指令
    public void replayLog() {
        // Replay draws into the existing cache on top of whatever is already there, unless the log
        // contains "E".
        if (DrawGlobals.drawSizeScale == 0) {
            return;
        }
        Path path = new Path();

        // The field highlightPaint is replaced. Replay uses fresh paints, so until C and W lines
        // appear, color and width are a new Paint's defaults.
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setDither(true);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        // The local paint hides the field, so replaying C and W lines does not change the user's
        // current pen.
        Paint defaultPaint;
        defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);
        defaultPaint.setDither(true);
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setStrokeJoin(Paint.Join.ROUND);
        defaultPaint.setStrokeCap(Paint.Cap.ROUND);

        String[] logString = DrawSettings.textBuffer.toString().split("\n");
        String[] command;
        float x = 0, y = 0, prevX, prevY, midX, midY;
        int brush = 0;
        // Coordinates are in a square space of maxSize units, 1000 unless a "V" line sets it. A V
        // line must come before the points it applies to.
        float maxSize = 1000;

        for (String aLogString : logString) {
            command = aLogString.split(" ");
            if (command[0].equals("V")) {
                maxSize = Float.parseFloat(command[1]);
            } else if (command[0].equals("f")) {
                backgroundColor = parseColor(command);
                updateBackground();
            } else if (command[0].equals("C")) {
                defaultPaint.setColor(parseColor(command));
            } else if (command[0].equals("W")) {
                defaultPaint.setStrokeWidth(Integer.valueOf(command[1]));
            } else if (command[0].equals("B")) {
                brush = Integer.valueOf(command[1]);
            } else if (command[0].equals("S")) {
                // The color cycle restarts with each stroke, as touchDown does.
                colorIndex = 0;
                path.reset();
                // This undoes the pen-space scaling used when logging. For example, 247 × 500 /
                // 1000 gives 123.5 px, with drawOffsetY added back to y.
                x = Integer.valueOf(command[1]) * DrawSettings.canvasWidth / maxSize;
                y = Integer.valueOf(command[2]) * DrawSettings.canvasHeight / maxSize + DrawGlobals.drawOffsetY;
                path.moveTo(x, y);
            } else if (command[0].equals("M")) {
                // The midpoint curve is rebuilt exactly as in touchMove, using the previous logged
                // point as the control point.
                prevX = x;
                prevY = y;
                x = Integer.valueOf(command[1]) * DrawSettings.canvasWidth / maxSize;
                y = Integer.valueOf(command[2]) * DrawSettings.canvasHeight / maxSize + DrawGlobals.drawOffsetY;
                midX = (x + prevX) / 2;
                midY = (y + prevY) / 2;
                path.quadTo(prevX, prevY, midX, midY);
                switch (brush) {
                    default:
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                        // Restoring x and y to the previous point repeats touchMove, which leaves
                        // lastX and lastY unchanged for shape tools.
                        drawShape(brush, x, y, defaultPaint, highlightPaint, colorIndex);
                        colorIndex = (colorIndex + 1) % DrawSettings.colors.length;
                        x = prevX;
                        y = prevY;
                        break;
                    case 0:
                        highlightPaint.setMaskFilter(null);
                        highlightPaint.setStrokeWidth(defaultPaint.getStrokeWidth() * DrawGlobals.drawSizeScale);
                        highlightPaint.setColor(Color.TRANSPARENT);
                        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                        cacheCanvas.drawPath(path, highlightPaint);

                        path.close();
                        path = new Path();
                        path.reset();
                        path.moveTo(midX, midY);
                        // x and y become the midpoint, matching lastX and lastY after a live tool
                        // 0 or tool 1 segment.
                        x = midX;
                        y = midY;

                        highlightPaint.setXfermode(null);
                        break;
                    case 1:
                        highlightPaint.setStrokeWidth(defaultPaint.getStrokeWidth() * DrawGlobals.drawSizeScale);
                        highlightPaint.setColor(DrawSettings.colors[colorIndex]);

                        cacheCanvas.drawPath(path, highlightPaint);
                        colorIndex = (colorIndex + 1) % DrawSettings.colors.length;

                        path.close();
                        path = new Path();
                        path.reset();
                        path.moveTo(midX, midY);
                        x = midX;
                        y = midY;
                }
            } else if (command[0].equals("T")) {
                // "T" commits the whole path for tools 0, 10 and 11, as touchUp does.
                drawPathStroke(cacheCanvas, path, brush, defaultPaint, backgroundColor);
                path.reset();
            } else if (command[0].equals("P")) {
                x = Integer.valueOf(command[1]) * DrawSettings.canvasWidth / maxSize;
                y = Integer.valueOf(command[2]) * DrawSettings.canvasHeight / maxSize + DrawGlobals.drawOffsetY;
                drawPoint(cacheCanvas, x, y, brush, defaultPaint, backgroundColor);

                path.reset();
            } else if (command[0].equals("E")) {
                // "E" erases every stroke replayed so far.
                cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        }

        // If the log ends with pen settings that differ from the live pen, C, W or B lines are
        // appended so later logged strokes replay with the current settings. If the log ends at
        // black but the pen is 0xFF0000FF, "C 255 0 0 255" is added.
        if (defaultPaint.getColor() != this.defaultPaint.getColor()) {
            int[] color = splitColor(this.defaultPaint.getColor());
            DrawSettings.textBuffer.append("C " + color[0] + " " + color[1] + " " + color[2] + " " + color[3] + "\n");
        }
        if (defaultPaint.getStrokeWidth() != this.defaultPaint.getStrokeWidth()) {
            DrawSettings.textBuffer.append("W " + (int) this.defaultPaint.getStrokeWidth() + "\n");
        }
        if (brush != tool) {
            DrawSettings.textBuffer.append("B " + tool + "\n");
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The committed drawing is copied first, and the stroke in progress is drawn on top of it.
        canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);

        switch (tool) {
            default:
                // For tools 10 and 11 this previews the growing path as striped bands every frame.
                // It is drawn to the cache only at touch up.
                drawPathStroke(canvas, currentPath, tool, defaultPaint, backgroundColor);
                break;
            case 12:
            case 13:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // drawPathStroke draws nothing for these tools, since their output is already in
                // cacheBitmap.
                drawPathStroke(canvas, currentPath, tool, highlightPaint, backgroundColor);
                break;
        }
    }

    // 生成可操作的 cacheCanvas
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // A new empty bitmap replaces the old one, so anything drawn before a size change is not
        // kept unless it is replayed.
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        updateBackground();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    // 触摸事件处理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // getAction includes pointer-index bits for multi-touch pointer events, so those events
        // and ACTION_CANCEL fall into default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                break;
            default:
                // Unhandled actions are still consumed but do not trigger a redraw.
                return true;
        }
        // A redraw after each handled event shows the updated cache and the current preview.
        invalidate();
        return true;
    }
}
