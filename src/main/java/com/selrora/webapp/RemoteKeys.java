/*
 * Turns an Android hardware key event into a JSON object shaped like DOM KeyboardEvent data (type,
 * key, code, location, repeat and modifier flags), or null when the event is not forwarded. encode
 * first drops soft-keyboard events, actions other than down and up, and Back presses from a
 * virtual key. It then sets code from the key code, and key as well for named keys. Keys left
 * without a key, such as letters, digits and punctuation, take it from the character the event
 * produces. The class keeps no state and cannot be instantiated.
 */
package com.selrora.webapp;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;

final class RemoteKeys {
    private RemoteKeys() {
    }

    /**
     * Returns null for anything it filters out or cannot map; a non-null result has every field
     * below set, with non-null key and code.
     */
    static JSONObject encode(KeyEvent event) {
        if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) {
            return null;
        }
        // ACTION_MULTIPLE and any other action are dropped, since the output type can only be
        // keydown or keyup.
        if (event.getAction() != KeyEvent.ACTION_DOWN
                && event.getAction() != KeyEvent.ACTION_UP) {
            return null;
        }
        int keyCode = event.getKeyCode();
        // A Back press flagged as a virtual hard key, or sent by the virtual keyboard device with
        // scan code 0, yields null; only a Back that carries a real device and scan code reaches
        // the BACK case below.
        if (keyCode == KeyEvent.KEYCODE_BACK && ((event.getFlags()
                & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0 || (event.getDeviceId()
                == KeyCharacterMap.VIRTUAL_KEYBOARD && event.getScanCode() == 0))) {
            return null;
        }
        String code = null;
        String key = null;
        // DOM KeyboardEvent.location: 0 standard, 1 left, 2 right, 3 numpad.
        int location = 0;
        // Letters set only code; key stays null so it is filled from the produced character, which
        // keeps Shift and Caps Lock in effect. Example: KEYCODE_C is offset 2 from KEYCODE_A, so
        // code is "KeyC".
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            code = "Key" + (char) (keyCode - KeyEvent.KEYCODE_A + 'A');
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digits also set only code, e.g. KEYCODE_7 gives "Digit7"; key comes from the
            // character map, so Shift+7 reports the shifted symbol.
            code = "Digit" + (keyCode - KeyEvent.KEYCODE_0);
        } else if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            // KEYCODE_F5 is offset 4 from KEYCODE_F1, so key and code both become "F5".
            key = "F" + (keyCode - KeyEvent.KEYCODE_F1 + 1);
            code = key;
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0
                && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            // Numpad digits get code such as "Numpad4" and location 3; key comes from the
            // character, and if the map gives no printable character for the current meta state
            // the event is dropped below.
            code = "Numpad" + (keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            location = 3;
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Scan code 14 is reported as Backspace; any other scan code is reported as
                    // Escape.
                    code = event.getScanCode() == 14 ? "Backspace" : "Escape";
                    key = code;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    key = "Enter";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_DEL:
                    key = "Backspace";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_ESCAPE:
                    key = "Escape";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    key = "Delete";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_TAB:
                    key = "Tab";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    // key is a literal space while code is "Space".
                    key = " ";
                    code = "Space";
                    break;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    key = "Home";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                    key = "End";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    key = "PageUp";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    key = "PageDown";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_INSERT:
                    key = "Insert";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    key = "ArrowUp";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    key = "ArrowDown";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    key = "ArrowLeft";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    key = "ArrowRight";
                    code = key;
                    break;
                // Each modifier pair shares one key name; code and location (1 left, 2 right) tell
                // the sides apart.
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    key = "Control";
                    code = keyCode == KeyEvent.KEYCODE_CTRL_LEFT
                            ? "ControlLeft" : "ControlRight";
                    location = keyCode == KeyEvent.KEYCODE_CTRL_LEFT ? 1 : 2;
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    key = "Alt";
                    code = keyCode == KeyEvent.KEYCODE_ALT_LEFT
                            ? "AltLeft" : "AltRight";
                    location = keyCode == KeyEvent.KEYCODE_ALT_LEFT ? 1 : 2;
                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    key = "Shift";
                    code = keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                            ? "ShiftLeft" : "ShiftRight";
                    location = keyCode == KeyEvent.KEYCODE_SHIFT_LEFT ? 1 : 2;
                    break;
                case KeyEvent.KEYCODE_META_LEFT:
                case KeyEvent.KEYCODE_META_RIGHT:
                    key = "Meta";
                    code = keyCode == KeyEvent.KEYCODE_META_LEFT
                            ? "MetaLeft" : "MetaRight";
                    location = keyCode == KeyEvent.KEYCODE_META_LEFT ? 1 : 2;
                    break;
                // Punctuation keys set only code; key comes from the produced character, so Shift
                // changes the reported key but not the code.
                case KeyEvent.KEYCODE_GRAVE:
                    code = "Backquote";
                    break;
                case KeyEvent.KEYCODE_COMMA:
                    code = "Comma";
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    code = "Period";
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    code = "Slash";
                    break;
                case KeyEvent.KEYCODE_SEMICOLON:
                    code = "Semicolon";
                    break;
                case KeyEvent.KEYCODE_APOSTROPHE:
                    code = "Quote";
                    break;
                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    code = "BracketLeft";
                    break;
                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    code = "BracketRight";
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    code = "Backslash";
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    code = "Minus";
                    break;
                case KeyEvent.KEYCODE_EQUALS:
                    code = "Equal";
                    break;
                case KeyEvent.KEYCODE_REFRESH:
                    // KEYCODE_REFRESH is reported as F5 in both key and code.
                    key = "F5";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_CAPS_LOCK:
                    key = "CapsLock";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_NUM_LOCK:
                    key = "NumLock";
                    code = key;
                    break;
                case KeyEvent.KEYCODE_SCROLL_LOCK:
                    key = "ScrollLock";
                    code = key;
                    break;
                // Numpad Enter reports the same key as the main Enter key but code "NumpadEnter"
                // and location 3.
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    key = "Enter";
                    code = "NumpadEnter";
                    location = 3;
                    break;
                default:
                    // Key codes not listed here, such as volume or media keys, are not forwarded.
                    return null;
            }
        }
        if (key == null) {
            // Drop Ctrl/Alt/Meta so the printable character is reported.
            int metaState = event.getMetaState() & ~(KeyEvent.META_CTRL_MASK
                    | KeyEvent.META_ALT_MASK | KeyEvent.META_META_MASK);
            // Example: Ctrl+Shift+A masks down to Shift only, so key is "A", while ctrlKey and
            // shiftKey below still report true from the unmasked event.
            int character = event.getUnicodeChar(metaState);
            // A dead-key result has the combining-accent bit set, which makes the int negative and
            // fails isValidCodePoint; 0 (no mapping) and control characters below 32 are rejected
            // too, so these events yield null.
            if (!Character.isValidCodePoint(character)
                    || character < 32) {
                return null;
            }
            key = new String(Character.toChars(character));
        }
        try {
            // repeat is true from the first auto-repeat onward, that is, a repeat count of 1 or
            // more.
            return new JSONObject()
                    .put("type", event.getAction() == KeyEvent.ACTION_DOWN
                            ? "keydown" : "keyup")
                    .put("key", key)
                    .put("code", code)
                    .put("location", location)
                    .put("repeat", event.getRepeatCount() > 0)
                    .put("ctrlKey", event.isCtrlPressed())
                    .put("altKey", event.isAltPressed())
                    .put("shiftKey", event.isShiftPressed())
                    .put("metaKey", event.isMetaPressed())
                    .put("modifierCapsLock", event.isCapsLockOn())
                    .put("modifierNumLock", event.isNumLockOn());
        } catch (JSONException exception) {
            // Every name is a constant and every value is a string, int or boolean, so put is not
            // expected to fail; the checked exception is rethrown unchecked.
            throw new IllegalStateException(exception);
        }
    }
}
