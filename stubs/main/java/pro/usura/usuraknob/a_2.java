package pro.usura.usuraknob;

/**
 * Stand-in for the knob listener of the UsuraKnob widget library (shrunk, obfuscated name kept):
 * a(angle) is called with the knob's angle while it is turned and when the finger lifts.
 */
public abstract class a_2 {
    public abstract void a(float angle);
}
