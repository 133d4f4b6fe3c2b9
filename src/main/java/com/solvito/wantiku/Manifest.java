package com.solvito.wantiku;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Name starts with the application ID, not this Java package.
     */
    public static final String JPUSH_MESSAGE="com.solvito.WNKzikao.permission.JPUSH_MESSAGE";
  }
}
