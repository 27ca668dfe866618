package com.selrenor.upgrade;

/**
 * Class used to hold Upgrade Header Data
 *
 */
public class SignatureData {
        public static String getSignature() {
            return "LeftHand NETWORKS upgrade file";
        }

}
