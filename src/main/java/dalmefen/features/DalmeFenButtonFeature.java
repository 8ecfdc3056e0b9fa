package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * @class DalmeFenButtonFeature
 * This feature represents a push button. When clicked, "push" input message is accepted. This feature is used for binding UI push buttons with FST.
 */
@FeatureID("button")
public class DalmeFenButtonFeature implements DalmeFenFeature
{
	// Logic
	private DalmeFenLogic fst;
	
	/**
	 * Creates a new {@see DalmeFenButtonFeature} instance.
	 * @param fst The logic to which the feature is attached
	 */
	public DalmeFenButtonFeature( DalmeFenLogic fst )
	{
		this.fst = fst;
	}
	
	/**
	 * Called on button click.
	 */
	public void clicked()
	{
		// Input message in the hardware category named "push", with no parameters.
		SALTMessage msg = new SALTMessage( MessageWay.MESSAGE_WAY_INPUT,
				                           MessageCategory.MESSAGE_CATEGORY_HARDWARE,
				                           "push",
				                           null );
		
		this.fst.inputMessage( msg );
	}

	@Override
	public boolean evaluateInput( SALTMessage msg )
	{
		// The button only produces input; it never claims any message for evaluation.
		return false;
	}

	@Override
	public void outputMessage( SALTMessage msg )
	{
	}

	@Override
	public String parseParameter( SALTMessage msg, int id )
	{
		// Returns null for every parameter: this feature supplies no parameter values.
		return null;
	}
	
	@Override
	public void stateChanged( SALTState newState )
	{
	}

	@Override
	public void started( SALTState state )
	{
	}

	@Override
	public void reseted()
	{
	}
}
