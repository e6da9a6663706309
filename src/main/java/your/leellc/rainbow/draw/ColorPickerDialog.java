/*
 * Shows a grid of fixed swatches and makes the tapped one the drawing's background colour.
 * onCreate gives the GridView a ColorAdapter that paints one cell per colorTable entry. A tap maps
 * the position back to the same entry, sets the colour on DrawGlobals.drawView and saves it under
 * "bgcolor". It then rewrites the second line of DrawSettings.textBuffer as an f command and calls
 * replayLog.
 */
package your.leellc.rainbow.draw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.math.BigInteger;

public class ColorPickerDialog extends Dialog {

    public ColorPickerDialog(Context context) {
        super(context);
        setTitle(DrawGlobals.context.getResources().getString(R.string.str_bgcolor));
    }

    /**
     * The & 255 masks strip the sign bits that the arithmetic shift copies in, so 0xFFD5AE49 gives
     * alpha, red, green and blue as [255, 213, 174, 73].
     */
    public int[] toArgbComponents(int argb) {
        int[] components = new int[4];
        components[0] = (argb >> 24) & 255;
        components[1] = (argb >> 16) & 255;
        components[2] = (argb >> 8) & 255;
        components[3] = argb & 255;
        return components;
    }

    /**
     * Rows of six RRGGBB strings without alpha; grid position p reads row p / 6 and column p % 6,
     * so position 13 gives D5AE49.
     */
    String[][] colorTable = {
        {"600000", "AC2B16", "CC3A21", "E66550", "EFA093", "F6C5BE"},
        {"A44A00", "CF8933", "EAA041", "FFBC6B", "FFD6A2", "FFE6C7"},
        {"AA6811", "D5AE49", "F2C960", "FCDA83", "FCE8B3", "FEF1D1"},
        {"004019", "0B804B", "149E60", "44B984", "89D3B2", "B9E4D0"},
        {"005630", "2A9C68", "3DC789", "68DFA9", "A0EAC9", "C6F3DE"},
        {"002567", "285BAC", "3C78D8", "6D9EEB", "A4C2F4", "C9DAF8"},
        {"21004D", "653E9B", "8E63CE", "B694E8", "D0BCF1", "E4D7F5"},
        {"63132C", "B65775", "E07798", "F7A7C0", "FBC8D9", "FCDEE8"},
        {"000000", "333333", "555555", "888888", "BBBBBB", "FFFFFF"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_picker);
        GridView gridview = (GridView) findViewById(R.id.gridViewColors);
        gridview.setAdapter(new ColorAdapter(getContext()));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                // The FF prefix makes the swatch opaque. Eight hex digits exceed
                // Integer.MAX_VALUE, so BigInteger parses them and intValue keeps the low 32 bits,
                // here the negative int 0xFFD5AE49.
                int color = new BigInteger("FF" + colorTable[position / 6][position % 6], 16).intValue();

                DrawGlobals.drawView.backgroundColor = color;
                DrawGlobals.prefsEditor.putInt("bgcolor", DrawGlobals.drawView.backgroundColor);
                DrawGlobals.prefsEditor.commit();

                int argb[] = toArgbComponents(DrawGlobals.drawView.backgroundColor);

                // Replace the second line of the buffer with the new background color
                int idx = DrawSettings.textBuffer.indexOf("\n", 0);
                // Expects at least two newline-terminated lines. start is just past the first
                // newline and end is the second one, so deleting through end + 1 drops that whole
                // line and its newline before the new f line takes its place.
                StringBuffer str = DrawSettings.textBuffer;
                int start = idx + 1;
                int end= str.indexOf("\n", start);
                DrawSettings.textBuffer.delete(start, end + 1);
                DrawSettings.textBuffer.insert(start, "f "+argb[0]+" "+argb[1]+" "+argb[2]+" "+argb[3]+"\n");

                DrawGlobals.drawView.replayLog();
            }
        });
    }

    /**
     * One cell per colour of colorTable, row by row, each filled with its colour.
     */
    public class ColorAdapter extends BaseAdapter {
        private Context context;

        public ColorAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return colorTable.length * 6;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = (convertView == null) ? new View(context) : convertView;
            // Rows are 32 dp tall, so a density of 2.0 gives 64-pixel cells; a recycled
            // convertView is only recoloured, not rebuilt.
            cell.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,
                    (int) (32 * context.getResources().getDisplayMetrics().density)));
            cell.setBackgroundColor(Color.parseColor("#" + colorTable[position / 6][position % 6]));
            return cell;
        }
    }
}
