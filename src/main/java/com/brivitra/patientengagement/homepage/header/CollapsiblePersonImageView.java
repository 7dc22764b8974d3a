/*
 * Shows a person's avatar. setPerson stores the person, uses the short nickname as the content
 * description, and shows the person's photo. Without a photo it shows a drawn circle in the
 * person's colour with the first letter of the nickname. Setting null clears the image and the
 * description.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * The avatar of the person whose record the home page shows: the person's photo, or a circle in
 * the person's colour with the first letter of the person's name.
 */
public class CollapsiblePersonImageView extends AppCompatImageView {
    private IPEPerson person;

    public CollapsiblePersonImageView(Context context) {
        super(context);
    }

    public CollapsiblePersonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPEPerson getPerson() {
        return person;
    }

    public void setPerson(IPEPerson person) {
        this.person = person;
        if (person == null) {
            setImageDrawable(null);
            setContentDescription(null);
            return;
        }
        setContentDescription(person.getNickname(getContext(), false));
        Bitmap photo = person.getPhoto(getContext(), null);
        // The fallback bitmap is drawn fresh on every call for a person without a photo.
        setImageBitmap(photo != null ? photo : createInitialsBitmap(person));
    }

    private Bitmap createInitialsBitmap(IPEPerson person) {
        // A fixed 96 pixel bitmap, which the image view scales to its own size.
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(person.getColor(getContext()));
        // The centre and the radius are both half the size, 48 pixels, so the circle fills the
        // square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String name = person.getNickname(getContext(), false);
        // A null or empty nickname leaves a plain coloured circle.
        if (name != null && !name.isEmpty()) {
            paint.setColor(Color.WHITE);
            // The letter is half the bitmap size, 48 pixels.
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Text is drawn from its baseline. Subtracting half of descent plus ascent, where
            // ascent is negative, puts the glyph's vertical centre at the middle. toUpperCase
            // follows the default locale.
            canvas.drawText(name.substring(0, 1).toUpperCase(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }
}
