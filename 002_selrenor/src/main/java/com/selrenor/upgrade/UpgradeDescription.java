package com.selrenor.upgrade;

import java.io.Serializable;

/**
 * Class used to hold Upgrade Header Data
 *
 */
public class UpgradeDescription extends StreamRecord implements Serializable {

        public UpgradeDescription(String description) {
                super(description);
        }


}
