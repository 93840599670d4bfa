/*
 * Paints swipe-to-delete feedback behind a RecyclerView row for an ItemTouchHelper, leaving the
 * other callback methods to subclasses. The constructor loads a red color, a CLEAR-mode paint and
 * the delete icon once. onChildDraw reuses them on every frame: it lets the base class move the
 * row, then fills the strip between the row's shifted and original right edges and centers the
 * icon vertically inside it.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.R;

public abstract class RecyclerItemTouchHelper extends ItemTouchHelper.Callback {

    public final ColorDrawable mBackground = new ColorDrawable();
    public final int backgroundColor;
    public final Paint mClearPaint;
    public final Drawable deleteDrawable;
    public final int intrinsicWidth, intrinsicHeight;

    public RecyclerItemTouchHelper(Context context) {
        backgroundColor = context.getColor(R.color.colorRed);
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = context.getDrawable(R.drawable.ic_delete_black_24dp);

        if (deleteDrawable != null) {
            intrinsicWidth = deleteDrawable.getIntrinsicWidth();
            intrinsicHeight = deleteDrawable.getIntrinsicHeight();
        } else {
            // A missing icon leaves both sizes at zero, and the drawing step skips the icon in
            // that case.
            intrinsicWidth = 0;
            intrinsicHeight = 0;
        }
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        // A row that is no longer touched and rests at offset zero counts as canceled, so it is
        // erased with the CLEAR paint instead of being painted red.
        boolean isCanceled = dX == 0 && !isCurrentlyActive;

        if (isCanceled) {
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(),
                    itemView.getBottom(), mClearPaint);
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        // The left bound is the right edge plus dX, so a swipe of dX = -120 on a row whose right
        // edge is 1080 fills x 960 to 1080.
        mBackground.setColor(backgroundColor);

        // Draw the delete background
        mBackground.setBounds(itemView.getRight() + (int)dX,
                itemView.getTop(),
                itemView.getRight(),
                itemView.getBottom());
        mBackground.draw(c);

        // Calculate position of delete icon
        if (deleteDrawable != null) {
            // The margin centers the icon vertically and also sets its gap from the right edge: a
            // 72-pixel row with a 24-pixel icon gives a margin of 24, so the icon spans right-48
            // to right-24 and top+24 to top+48.
            int iconMargin = (itemHeight - intrinsicHeight) / 2;
            int iconTop = itemView.getTop() + iconMargin;
            deleteDrawable.setBounds(itemView.getRight() - iconMargin - intrinsicWidth,
                    iconTop,
                    itemView.getRight() - iconMargin,
                    iconTop + intrinsicHeight);

            // Draw the delete icon
            deleteDrawable.draw(c);
        }
    }
}
