/*
 * A dialog around a RichMutilineEditText, plus a button that opens a face panel drawn as a single
 * image laid out as a 15 by 7 grid. A touch listener on that image maps each touch to a cell index
 * and moves a highlight marker over the pressed cell. A release over the same cell appends a
 * "{index.gif}" token to the text and hides the panel. The positive button forwards to the
 * listener set by setOnSureClickListener and passes this dialog; the negative button cancels.
 */
package com.valravik.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valravik.R;
import com.valravik.controls.RichMutilineEditText;

public class RichMutilineEditDialog extends AlertDialog {

    private RichMutilineEditText editText;
    private RelativeLayout chatAllfaceDialog;
    private ImageView chatFaceSelected;

    private DialogInterface.OnClickListener onSureClickListener;

    /**
     * Both short constructors build a cancelable dialog with a cancel listener that does nothing.
     */
    public RichMutilineEditDialog(Context context) {
        this(context, true, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
    }

    public RichMutilineEditDialog(Context context, int theme) {
        this(context, true, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
    }

    public RichMutilineEditDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rich_muti_line_edit_dialog, null);
        editText = (RichMutilineEditText) view.findViewById(R.id.rich_muti_line_edit_dialog_edit_text);
        chatAllfaceDialog = (RelativeLayout) view.findViewById(R.id.rich_muti_line_edit_face_dialog);
        chatFaceSelected = (ImageView) view.findViewById(R.id.rich_muti_line_edit_face_selected);
        ImageView chatAllface = (ImageView) view.findViewById(R.id.rich_muti_line_edit_face_allface);
        // Field initialisers run before the rest of this constructor body, so the touch listener
        // is already set here.
        chatAllface.setOnTouchListener(onAllFaceClickListener);
        faceBtn = view.findViewById(R.id.rich_muti_line_edit_dialog_face_btn);
        View.OnClickListener onFaceBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatAllfaceDialog.setVisibility(View.VISIBLE);
            }
        };
        faceBtn.setOnClickListener(onFaceBtnClickListener);

        setTitle("");
        setView(view);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onSureClickListener != null) {
                    onSureClickListener.onClick(RichMutilineEditDialog.this, which);
                }
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    public void setOnSureClickListener(DialogInterface.OnClickListener onSureClickListener) {
        this.onSureClickListener = onSureClickListener;
    }

    /**
     * Returns true for every event, so ACTION_UP is delivered to it after ACTION_DOWN.
     */
    View.OnTouchListener onAllFaceClickListener = new View.OnTouchListener() {

        int last;
        int result;
        // hcount is the number of columns and vcount the number of rows; the image size and cell
        // size are filled in on first touch.
        int height = 0, width = 0, hcount = 15, vcount = 7;
        float oneHeight = 0, oneWidth = 0;

        {
            last = -1;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Sizes are read on the first touch, once the view has been laid out; if the height is
            // still 0, they are read again on the next touch.
            if (height == 0) {
                height = v.getHeight();
                width = v.getWidth();
                oneHeight = ((float) height) / vcount;
                oneWidth = ((float) width) / hcount;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                result = getResult(event);
                if (-1 != result) {
                    // Column and row of the cell: for result 17 that is column 2 and row 1, and
                    // with a 450-pixel-wide image each cell is 30 wide, so x is 60 and the left
                    // margin becomes 59.
                    int x = (int) ((result >= hcount ? result % hcount : result) * oneWidth);
                    int y = (int) ((result >= hcount ? result / hcount : 0) * oneHeight);
                    ViewGroup.LayoutParams params = chatFaceSelected.getLayoutParams();
                    // The cast requires the marker's parent layout to be a FrameLayout.
                    FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) params;
                    fp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    fp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    fp.setMargins(x > 0 ? x - 1 : 0, y > 0 ? y - 1 : 0, 0, 0);
                    chatFaceSelected.setLayoutParams(fp);
                    chatFaceSelected.setVisibility(View.VISIBLE);
                }
                // Holds the pressed cell, or -1 after a press outside the grid, so the release can
                // be checked against it.
                last = result;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release in another cell, or after a press outside the grid, inserts nothing
                // and leaves the panel open.
                if (last != -1 && last == getResult(event)) {
                    // result still holds the pressed cell, which the check above matched to the
                    // release cell.
                    editText.append("{" + result + ".gif}");
                    editText.moveCursorToVisibleOffset();
                    chatAllfaceDialog.setVisibility(View.GONE);
                    last = -1;
                }
            }
            return true;
        }

        // Row-major index: column is x over cell width, row is y over cell height, and the index
        // is 15 times the row plus the column, so column 2 of row 1 gives 17; points that fall
        // beyond the 15 by 7 grid give -1.
        private int getResult(MotionEvent event) {
            int hx = (int) (event.getX() / oneWidth);
            int zx = (int) (event.getY() / oneHeight);
            if (hx > -1 && hx < hcount && zx > -1 && zx < vcount) {
                return hcount * zx + hx;
            }
            return -1;
        }

    };

    /**
     * Set in the constructor; hideFaceBtn hides it, after which the face panel cannot be opened.
     */
    private View faceBtn;

    public void setRawInputType(int inputType) {
        editText.setRawInputType(inputType);
    }

    public void hideFaceBtn() {
        faceBtn.setVisibility(View.GONE);
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void setText(String NoticeString) {
        editText.setText(NoticeString);
    }
}
