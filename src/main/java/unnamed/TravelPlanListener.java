/*
 * Callback that reports a delete, promote or add action on a travel plan at a list index.
 */
package unnamed;

import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;

public interface TravelPlanListener {
    public static enum TravelPlanAction {
        DELETE,
        PROMOTE,
        ADD
    }

    public void onTravelPlanAction(ParseTravelPlan travelPlan, int index, TravelPlanAction action);
}
