// Stand-in for the IronSource SDK's ad placement.
package com.ironsource.mediationsdk.model

class Placement(val placementName: String)
