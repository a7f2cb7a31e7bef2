package gui;

import fish.FishConfig;
import fish.SmartFish3DApplication;

/**
 * Controller that creates and displays the main panel view.
 */
public class FishConfigFrameController extends UIController {

  

	/**
	 * Builds the main panel and shows it straight away, so the view is visible once construction
	 * returns.
	 */
	public FishConfigFrameController(FishConfig fishConfig,
			SmartFish3DApplication smartFishApplication) {
		super(fishConfig,smartFishApplication);

		mainPanelView = new MainPanelView(this, fishConfig,smartFishApplication);
		mainPanelView.displayView();

	}

    

}
