package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony 2.x SDK's AdColonyV4VCReward (com.jirbo.adcolony): the outcome of a
 * rewarded video, in the zone's virtual currency.
 */
public class AdColonyV4VCReward {
    private final boolean m_bSuccess;
    private final String m_szName;
    private final int m_nAmount;

    AdColonyV4VCReward(boolean bSuccess, String szName, int nAmount) {
        m_bSuccess = bSuccess;
        m_szName = szName;
        m_nAmount = nAmount;
    }

    public boolean success() {
        return m_bSuccess;
    }

    public String name() {
        return m_szName;
    }

    public int amount() {
        return m_nAmount;
    }
}
