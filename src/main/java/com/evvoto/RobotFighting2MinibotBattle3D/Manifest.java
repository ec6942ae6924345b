/*
 * Exposes one permission name string as a constant, nested under a permission holder class.
 */
package com.evvoto.RobotFighting2MinibotBattle3D;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evvoto.RobotFighting2MinibotBattle3D.permission.C2D_MESSAGE";
  }
}
