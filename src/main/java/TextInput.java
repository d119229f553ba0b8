/*
 * Builds a short string from phone keypad presses, with multi-tap letter entry. handleKey keeps
 * cursor at the text length when the last character is committed, or one less when the last letter
 * can still change through further taps of the same key. A tap on a different key or on -4, or 3
 * seconds idle noticed by getText, commits that letter. handleKey returns 1 for a delete on empty
 * text, 2 for a confirm key while text is present, and 0 otherwise.
 */
import javax.microedition.lcdui.Canvas;

public final class TextInput
{
    private StringBuffer text;
    private int maxLength;
    private int lastKey;
    private int pressCount;
    private char lastChar;
    /**
     * 10 takes letters on keys 2 to 9; 12 also takes digits on keys 0 and 1 and after cycling past
     * a key's letters; 11 takes digits only.
     */
    private int mode;
    private int cursor;
    private long lastKeyTime;

    public TextInput(final String s, final int maxLength, final int mode)
    {
        this.text = new StringBuffer(s);
        this.maxLength = maxLength;
        this.mode = mode;
        this.pressCount = 0;
        this.lastChar = ' ';
        this.cursor = s.length();
    }

    public final int getCursor()
    {
        return this.cursor;
    }

    /**
     * Moves only onto the current text length, and never past maxLength - 1. Example: text "AB"
     * with cursor 1 moves to 2, but with cursor 2 it stays.
     */
    private void moveCursor(final int delta)
    {
        if (this.cursor + delta >= 0 && this.cursor + delta <= this.maxLength - 1)
        {
            if (this.getLength() == this.cursor + delta)
            {
                this.cursor += delta;
                this.markKeyTime();
            }
        }
    }

    private void markKeyTime()
    {
        this.lastKeyTime = System.currentTimeMillis();
    }

    /**
     * After 3 seconds idle with the last letter still open, moves the cursor past it so the next
     * tap starts a new letter; only getText calls this.
     */
    private boolean commitIfTimedOut()
    {
        if (System.currentTimeMillis() - this.lastKeyTime >= 3000L && this.getLength() == this.getCursor() + 1)
        {
            this.markKeyTime();
            this.moveCursor(1);
            return true;
        }
        return false;
    }

    public final String getText()
    {
        final StringBuffer sb = new StringBuffer(this.text.toString());
        if (sb.length() > 0)
        {
            // Only the returned copy is capitalised; the stored text keeps its case.
            sb.setCharAt(0, Character.toUpperCase(this.text.charAt(0)));
        }
        this.commitIfTimedOut();
        return sb.toString();
    }

    public final int getLength()
    {
        return (this.text.length() == 0) ? 0 : this.text.length();
    }

    public final int handleKey(final int key)
    {
        int index = -1;
        int letterCount = 0;
        // backspace
        if (key == -8 || key == -6)
        {
            index = this.text.length() - 1;
            if (index < 0)
            {
                return 1;
            }
            // After dropping the last character, moveCursor(-1) steps a committed cursor back onto
            // the new length, while an open cursor already equals it and stays, so the text ends
            // committed either way.
            this.text.setLength(index);
            this.lastKey = key;
            this.pressCount = 0;
            this.moveCursor(-1);
        }
        else if (key == -4)
        {
            this.moveCursor(1);
            index = this.text.length() - 1;
            if (index >= 0)
            {
                this.lastKey = key;
                this.pressCount = 0;
            }
        }
        else if (key == -7 || key == -5)
        {
            index = this.text.length() - 1;
            if (index >= 0)
            {
                return 2;
            }
        }
        else if ((this.mode == 10 && key >= Canvas.KEY_NUM2 && key <= Canvas.KEY_NUM9) || (this.mode == 12 && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9))
        {
            // multi-tap letter entry
            char c = 0;
            letterCount = 3;
            this.markKeyTime();
            switch (key)
            {
				default:
					break;
                case '2':
                    c = 'A';
                    break;
                case '3':
                    c = 'D';
                    break;
                case '4':
                    c = 'G';
                    break;
                case '5':
                    c = 'J';
                    break;
                case '6':
                    c = 'M';
                    break;
                case '7':
                    c = 'P';
                    letterCount = 4;
                    break;
                case '8':
                    c = 'T';
                    break;
                case '9':
                    c = 'W';
                    letterCount = 4;
                    break;
                case '0':
                    c = '0';
                    letterCount = 0;
                    break;
                case '1':
                    c = '1';
                    letterCount = 0;
                    break;
            }
            // pressCount counts taps on the same base letter; a tap on another key starts again at
            // 1.
            if (this.lastChar != c)
            {
                this.pressCount = 0;
            }
            this.lastChar = c;
            ++this.pressCount;
            // Appends the key's first letter and leaves it open for cycling; since moveCursor caps
            // the cursor at maxLength - 1, the length stays within maxLength.
            if (this.text.length() == this.getCursor())
            {
                this.text.append(c);
                this.lastKey = key;
                this.pressCount = 1;
            }
            else if (this.mode == 12 && letterCount == 0)
            {
                if (this.text.length() < this.maxLength)
                {
                    if (this.text.length() != 0 && this.text.length() != this.getCursor())
                    {
                        this.moveCursor(1);
                    }
                    this.text.append(c);
                    this.lastKey = key;
                    this.pressCount = 0;
                }
            }
            else if ((index = this.text.length() - 1) >= 0 && this.lastKey == key)
            {
                // Example for key 2 (A to C): taps 1 to 4 give A, B, C, A. In mode 12 the fourth
                // tap gives the digit '2' instead, because KEY_NUM constants are character codes,
                // and resets pressCount so the fifth tap gives A.
                char letter = (char) ((this.pressCount - 1) % letterCount + c);
                if (this.mode == 12 && this.pressCount - 1 == letterCount)
                {
                    letter = (char) key;
                    this.pressCount = 0;
                }
                this.text.setCharAt(index, letter);
            }
            else
            {
                // A different key while the last letter is open commits that letter, then appends
                // the new key's first letter as the open one.
                if (this.text.length() < this.maxLength)
                {
                    if (this.text.length() != 0)
                    {
                        this.moveCursor(1);
                    }
                    this.text.append(c);
                    this.lastKey = key;
                }
            }
        }
        else if (this.mode == 11 && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
        {
            if (this.text.length() < this.maxLength)
            {
                if (this.text.length() != 0)
                {
                    this.moveCursor(1);
                }
                // The key code equals the digit's character code, so this appends the digit
                // itself.
                this.text.append((char) key);
            }
        }
        return 0;
    }
}
