/*
 * An auto-complete text field that holds a ";"-separated list of recipients. Each accepted contact
 * becomes a chip: a ContactNameTextSpan covering the shown name plus its trailing ";", with a
 * phone Annotation, and also a name Annotation when the shown name is clipped. A TextWatcher keeps
 * the text after the last ";" in mPendingString. When a non-digit is typed after a number matching
 * Utils.pattern, it turns that number into a chip and records it in mUserInputNums.
 * checkPendingStringValid converts leftover pending text the same way, and
 * getPhoneNumbers/getContacts read chips first and then loose digit-only segments.
 */
package com.qihoo360.groupshare.sharenearby;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.text.Annotation;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own gesture listener so that mGestureDetector reports taps back to onSingleTapUp,
 * the only callback here that does real work.
 */
public class ContactNameEditor extends AutoCompleteTextView implements GestureDetector.OnGestureListener {

    private static final String TAG = ContactNameEditor.class.getSimpleName();
    public static final String ANNO_KEY_PHONE = "phone";
    public static final String ANNO_KEY_NAME = "name";
    public static final String CONTACT_NAME_SEPERATOR = ";";
    /**
     * Names longer than this are shown as their first 16 characters plus "...", so a 20-character
     * name appears as 19 characters.
     */
    public static final int CONTACT_NAME_LENGTH_LIMIT = 16;

    public ContactNameEditor(Context context) {
        super(context);
        init();
    }

    public ContactNameEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Created in init, which both constructors call, so onTouchEvent can use it unconditionally.
     */
    private GestureDetector mGestureDetector = null;
    /**
     * Text after the last ";" that has not yet become a chip; reset to "" once it is converted.
     */
    private String mPendingString = "";
    /**
     * Numbers typed by hand that became chips; an entry is dropped again when a multi-character
     * range holding exactly that number is deleted or replaced.
     */
    private Set<String> mUserInputNums = new HashSet<String>(); 

    private void init() {
        setLongClickable(false);
        // On one specific device model the input type is set to the no-suggestions flag alone.
        if ("Deovo V5".equalsIgnoreCase(Build.MODEL)) {
            this.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        
        mGestureDetector = new GestureDetector(getContext(), this);
        TextWatcher contactNameMonitor = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MyLog.i(TAG, "onTextChanged: start=" + start + ";before=" + before + ";count=" + count + ";s=" + s);
                // Only a single typed character is examined. Pastes, deletions and replacements
                // re-read the pending segment after the last ";".
                if (before == 0 && count == 1) {
                    String strNewStringSegment = s.toString();
                    char charInput = strNewStringSegment.charAt(start);
                    // The final character is left out of the search so that a ";" just typed at
                    // the end is not taken as the start of the segment; e.g. "Alice;1381" searches
                    // "Alice;138", finds ";" at 5 and gives pending "1381".
                    int last = strNewStringSegment.substring(0, strNewStringSegment.length() - 1).lastIndexOf(CONTACT_NAME_SEPERATOR);
                    int pendingStart = (last == -1 ? 0 : last + 1);
                    final String pendingPhoneNumStr = (pendingStart > strNewStringSegment.length() - 1) ? "" : strNewStringSegment.substring(pendingStart, strNewStringSegment.length());
                    if (!TextUtils.isEmpty(pendingPhoneNumStr)) {
                        mPendingString = pendingPhoneNumStr;
                        // A typed ";" or digit leaves the segment for later; any other character
                        // marks the end of a typed number.
                        if (charInput != ';') {
                            if (charInput >= '0' && charInput <= '9') {
                                // keep mPendingString unchanged
                            } else {
                                // check if what input before is valid phone number
                                String phonenumber = pendingPhoneNumStr.substring(0, pendingPhoneNumStr.length() - 1);
                                if (Utils.pattern.matcher(phonenumber).matches()) {
                                    ContactSelectFragment.ContactInfo ci = new ContactSelectFragment.ContactInfo();
                                    ci.mFullName = phonenumber;
                                    ci.mPhoneNum = phonenumber;
                                    // Replaces everything from just after the ";" before the
                                    // cursor up to the next chip or the end, so the extra
                                    // character is swallowed into the chip "number;".
                                    addContactName(ci);
                                    
                                    // This must come after addContactName: its replace re-enters
                                    // beforeTextChanged, which removes this same number ("12345,"
                                    // stripped of its last character) from the set, so adding it
                                    // first would be undone.
                                    mUserInputNums.add(ci.mPhoneNum);

                                    mPendingString = "";
                                } else {
                                    // On a mismatch the pending segment, extra character included,
                                    // stays as plain text.
                                    ToastUtils.showToast(getContext(), R.string.qihoo_fc_invite_invalid_phone_number);
                                }
                            }
                        }
                    }
                } else {
                    String text = s.toString();
                    // With no ";" lastIndexOf gives -1, so the whole text is pending; text ending
                    // in ";", such as a chip, leaves pending empty.
                    mPendingString = text.substring(text.lastIndexOf(CONTACT_NAME_SEPERATOR) + 1);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                MyLog.i(TAG, "beforeTextChanged: start=" + start + ";after=" + after + ";count=" + count + ";s=" + s);
                // Only a range of two or more characters about to be removed or replaced is
                // examined; a single deleted character leaves the set untouched.
                if (count > 1) {
                    // remove user input invalid phone numbers
                    CharSequence cs = s.subSequence(start, start + count);
                    MyLog.i(TAG, "" + cs);
                    
                    if (cs != null) {
                        // E.g. deleting a chip "12345;" gives cs "12345;", whose trailing ";" is
                        // stripped so "12345" is removed from the set; clipped or named chips
                        // match no typed number.
                        char lastChar = cs.charAt(cs.length() - 1);
                        String strPhoneNum = cs.toString();
                        // the last char may be ";"
                        if (lastChar < '0' || lastChar > '9') {
                            if (cs.length() - 1 > 0) {
                                strPhoneNum = strPhoneNum.substring(0, cs.length() - 1);
                            }
                        }
                        if (!TextUtils.isEmpty(strPhoneNum)) {
                            mUserInputNums.remove(strPhoneNum);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                MyLog.i(TAG, "afterTextChanged: s=" + s);
            }
        };
        this.addTextChangedListener(contactNameMonitor);
    }

    public Set<String> getUserInputNums() {
        // Returns the live set, so the caller sees later additions and removals.
        return mUserInputNums;
    }
    
    /**
     * Returns true when nothing is pending and the field holds some text, or when the pending text
     * matches Utils.pattern, in which case it is converted to a chip first; an empty field or
     * non-matching pending text gives false.
     */
    public boolean checkPendingStringValid() {
        boolean valid = false;
        if (TextUtils.isEmpty(mPendingString)) {
            if (!TextUtils.isEmpty(getEditableText())) {
                valid = true;
            }
        } else {
            if (Utils.pattern.matcher(mPendingString).matches()) {
                ContactSelectFragment.ContactInfo ci = new ContactSelectFragment.ContactInfo();
                ci.mFullName = mPendingString;
                ci.mPhoneNum = mPendingString;
                addContactName(ci);
                mPendingString = "";
                valid = true;
            }
        }
        return valid;
    }

    /**
     * E.g. text "Bob;12" with the cursor at 6: replaceStart is the ";" at 3 plus 1 = 4, replaceEnd
     * is 6 since no chip follows, so "12" becomes the chip "Ann;" and the text reads "Bob;Ann;".
     */
    public void addContactName(ContactSelectFragment.ContactInfo ci) {
        String contactName = ci.mFullName;
        String phoneNumber = ci.mPhoneNum;
        MyLog.i(TAG, "Contact added:name=" + contactName + ";phone=" + phoneNumber);
        
        Editable editable = getEditableText();
        String content = editable.toString();

        int currentPos = getSelectionStart();
        // A cursor at 0, or no ";" before it (lastIndexOf gives -1), makes the replacement start
        // at 0.
        int replaceStart = (currentPos > 0 ? content.lastIndexOf(CONTACT_NAME_SEPERATOR, currentPos - 1) + 1 : 0);
        int replaceEnd = nextSpanStart(editable, currentPos);
        String newContactText =  clipLongContactName(contactName) + CONTACT_NAME_SEPERATOR;
        
        SpannableString newContactString = new SpannableString(newContactText);
        // The span spans the ";" too, so the separator is drawn inside the chip and not as visible
        // text.
        ContactNameTextSpan contactContainer = new ContactNameTextSpan(getContext(), clipLongContactName(contactName));
        // Exclusive on both ends so characters typed right before or after a chip are not absorbed
        // into its spans.
        newContactString.setSpan(contactContainer, 0, newContactString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        newContactString.setSpan(new Annotation(ANNO_KEY_PHONE, phoneNumber), 0, newContactString.length(), 
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // keep the full name when the displayed one is clipped
        boolean checkName = clipLongContactName(contactName).equals(contactName);
        if (!checkName) {
            newContactString.setSpan(new Annotation(ANNO_KEY_NAME, contactName), 0, newContactString.length(), 
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        MyLog.i(TAG, "build.model" + Build.MODEL);
        editable.replace(replaceStart, replaceEnd, newContactString);
        
        // Moves the cursor to the end so typing continues after the last chip.
        setSelection(editable.length());
    }

    /**
     * Returns the smallest start of a chip at or after currentPos, or the text length when there
     * is none; getSpans also returns a chip that began before currentPos and overlaps it, which
     * the start >= currentPos test skips.
     */
    private int nextSpanStart(Spanned editable, int currentPos) {
        int nextSpan = editable.length();
        ContactNameTextSpan[] ranges = editable.getSpans(currentPos, editable.length(), ContactNameTextSpan.class);
        for (ContactNameTextSpan range : ranges) {
            int start = editable.getSpanStart(range);
            if (start < nextSpan && start >= currentPos) {
                nextSpan = start;
            }
        }
        return nextSpan;
    }
    
    /**
     * Looks for the shown (clipped) name and deletes the first occurrence whose phone Annotation
     * starts exactly there; returns false for an empty name or phone or when no chip matches.
     */
    public boolean removeContactName(String name, String phone) {
        boolean ret = false;

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone)) {
            String tempName = clipLongContactName(name);
            
            Editable etext = getEditableText();
            String strEditable = etext.toString();
            int iIndx = 0;
            int Length = tempName.length();
            iIndx = strEditable.indexOf(tempName, 0);
            while (iIndx >= 0) {
                // get all annotation
                Annotation[] annotations = etext.getSpans(iIndx, iIndx + Length, Annotation.class);
                for (Annotation annotation : annotations) {
                    if (annotation.getKey().equals(ANNO_KEY_PHONE)
                            && annotation.getValue().equals(phone)) {
                        int spanStart = etext.getSpanStart(annotation);
                        if (spanStart == iIndx) {
                            int spanEnd = etext.getSpanEnd(annotation);
                            // The annotation normally ends after the ";", so the chip's separator
                            // is deleted together with the name.
                            int max = Math.max(spanEnd, iIndx + Length);
                            etext.delete(iIndx, max);
                            
                            // Returning at once matters because strEditable is a snapshot taken
                            // before the delete and its indexes would no longer match the text.
                            return true;
                        }
                    }
                }
                
                iIndx = strEditable.indexOf(tempName, iIndx + Length);
            }
        }
        return ret;
    }

    /**
     * Each entry is "name;phone"; the full name is used even when the chip shows a clipped one.
     */
    public String[] getContacts() {
        return getPhoneNumbers(null, true);
    }
    
    public String[] getPhoneNumbers() {
        return getPhoneNumbers(null, false);
    }
    
    /**
     * Works on a SpannableStringBuilder copy, so removing chip text below leaves the field
     * unchanged. Chips are read first, deduplicated by phone; their text is then cut out so that
     * only loose typed text remains for the ";" split.
     */
    private String[] getPhoneNumbers(Editable etable, boolean flag) {
        ArrayList<String> list = new ArrayList<String>();
        
        if (etable == null) {
            etable = new SpannableStringBuilder(getEditableText());
        }
        
        Set<String> phoneSet = new HashSet<String>();
        Annotation[] annotations = etable.getSpans(0, etable.length(), Annotation.class);

        for (Annotation tempAnnotation : annotations) {
            // save the special string as annotation key/value and remove the origin string from the spannable string
            if (tempAnnotation.getKey().equals(ANNO_KEY_PHONE)) {
                int spanStart = etable.getSpanStart(tempAnnotation);
                int spanEnd = etable.getSpanEnd(tempAnnotation);
                // Skips a phone annotation whose text has been deleted down to nothing or to a
                // lone ";".
                if (spanStart >= spanEnd
                        || etable.subSequence(spanStart, spanEnd).toString().trim().equals(";")) {
                    continue;
                }
                String key = tempAnnotation.getValue();
                if (!phoneSet.contains(key)) {
                    phoneSet.add(key);
                    if (flag) {
                        String nickName = etable.subSequence(spanStart, spanEnd).toString().trim();
                        if (nickName.endsWith(";")) {
                            nickName = nickName.substring(0, nickName.length() - 1);
                            nickName = nickName.trim();
                        }
                        // A clipped name is 16 characters plus "..." = 19, longer than the limit,
                        // so its full name is read from the name Annotation; a name of exactly 16
                        // characters is not clipped and keeps its chip text.
                        if (nickName.length() > CONTACT_NAME_LENGTH_LIMIT) {
                            Annotation[] nameAnnotations = etable.getSpans(spanStart, spanEnd, Annotation.class);
                            for (Annotation nameAnn : nameAnnotations) {
                                if (nameAnn.getKey().equals(ANNO_KEY_NAME)) {
                                    nickName = nameAnn.getValue();
                                    break;
                                }
                            }
                        }
                        list.add(nickName + ";" + key);
                    } else {
                        list.add(key);
                    }
                }
                // Spans of later chips move with the text, so getSpanStart on the next annotation
                // still returns its current position.
                etable.replace(spanStart, spanEnd, "");
            }
        }
        
        if (etable.length() > 0) {
            // retrive phone number from the last input string, the string different format joined by ";"
            String residualStr = etable.toString();
            // E.g. residue "12345;abc; 678" splits into "12345", "abc", " 678"; after trimming,
            // 12345 and 678 are kept and "abc" fails the digit check.
            String[] strArray = residualStr.split(";");
            for (String tempPhone : strArray) {
                tempPhone = tempPhone.trim();
                if (!TextUtils.isEmpty(tempPhone) 
                        && isLegalPhoneNumber(tempPhone)
                        && !phoneSet.contains(tempPhone)) {
                    phoneSet.add(tempPhone);
                    if (flag) {
                        list.add(tempPhone + ";" + tempPhone);
                    } else {
                        list.add(tempPhone);
                    }
                }
            }
        }
        
        phoneSet.clear();
        // Callers get an empty array, never null, when no number is found.
        String[] phoneNumbers = new String[0];
        if (list.size() > 0) {
            phoneNumbers = new String[list.size()];
            list.toArray(phoneNumbers);
        }
        
        return phoneNumbers;
    }

    /***
     * Check if input String is legal phone number (digits only)
     */
    private boolean isLegalPhoneNumber(String phone) {
        // Accepts only ASCII 0-9, so "+8612" or "123-45" fail, as does an empty string.
        if (!TextUtils.isEmpty(phone)) {
            for (int i = 0; i < phone.length(); i++) {
                char charAt = phone.charAt(i);
                if (charAt < '0' || charAt > '9') {
                    return false;
                }
            }
            return true;
        }
        
        return false;
    }

    /**
     * Logging only: prints each phone Annotation with its text range.
     */
    public void dumpAllPhoneNumbers() {
        Editable editable = getEditableText();
        Annotation[] annotations = editable.getSpans(0, editable.length(), Annotation.class);
        for (Annotation tempAnnotation : annotations) {
            if (tempAnnotation.getKey().equals(ANNO_KEY_PHONE)) {
                int nStart = editable.getSpanStart(tempAnnotation);
                int nEnd = editable.getSpanEnd(tempAnnotation);
                MyLog.i(TAG, "Phone Number: " + tempAnnotation.getValue() + " from " + nStart + " to " + nEnd);
            }
        }
    }
    
    public void dumpAllSpans() {
        Editable editable = getEditableText();
        Object[] spans = editable.getSpans(0, editable.length(), Object.class);
        for (Object span: spans) {
            // Only chips and Annotations are logged; other spans the editor attaches are skipped.
            if (span instanceof ContactNameTextSpan || span instanceof Annotation) {
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                MyLog.i(TAG, "span " + span.getClass().getName() + " from " + start + " to " + end);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // GestureDetector returns onSingleTapUp's result on a tap's up event, so a tap on a chip
        // is consumed here; onDown returns false, so presses and other events still reach the base
        // class.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean bRet = true;
        // The keyboard is requested and focus taken on every tap, whether or not a chip is hit.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

        boolean hitContact = false;
        this.requestFocusFromTouch();
        this.requestFocus();
        
        // Converts the touch to layout coordinates, the same ones the span receives in draw; e.g.
        // x 100 with scrollX 0 and left padding 20 gives 80.
        float offsetX = e.getX() + getScrollX() - getTotalPaddingLeft();
        float offsetY = e.getY() + getScrollY() - getTotalPaddingTop();
        
        Editable editable = getEditableText();
        ContactNameTextSpan[] contactSpans = editable.getSpans(0, editable.length(), ContactNameTextSpan.class);
        for (ContactNameTextSpan contactSpan : contactSpans) {
            // Regions come from each span's last draw; a chip never drawn has an empty RectF, for
            // which contains is false.
            RectF spanRegion = contactSpan.getRegion();

            if (spanRegion.contains(offsetX, offsetY)) {
                hitContact = true;
                
                if (contactSpan.clickInDeleteRegion(offsetX, offsetY)) {
                    MyLog.i(TAG, "Going to delete contact: " + contactSpan.getContactName());
                    // Deletes the chip's name and ";", which also runs beforeTextChanged and drops
                    // a typed number from mUserInputNums.
                    editable.delete(editable.getSpanStart(contactSpan), editable.getSpanEnd(contactSpan));
                }
                break;
            }
        }
        
        bRet = hitContact;

        return bRet;
    }

    /**
     * Empty override, so the inherited version of this hook does not run on selection changes.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
    }

    /**
     * Null passes through unchanged; e.g. a 20-character name yields its first 16 characters plus
     * "...".
     */
    public final String clipLongContactName(String contactName) {
        String strNewName = contactName;
        if (contactName != null && contactName.length() > CONTACT_NAME_LENGTH_LIMIT) {
            strNewName = contactName.substring(0, CONTACT_NAME_LENGTH_LIMIT) + "...";
        }
        return strNewName;
    }

}
