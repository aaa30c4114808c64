// Stand-in for the phone platform SDK's choice listener that MessageBox implements (the SDK does not
// exist here). MessageView reports the user's answer through it.
package unnamed;

public interface ChoiceListener {

	void applyChoice(boolean accepted);
}
