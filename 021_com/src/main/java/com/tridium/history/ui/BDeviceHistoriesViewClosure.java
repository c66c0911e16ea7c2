package com.tridium.history.ui;

/*package scope*/ final class BDeviceHistoriesViewClosure { }
