/*
 * Defines the commands the settings screen issues: a source id per channel group or for all
 * linked, unlinking, password lock, preset recall, save and delete by id, factory reset, and an
 * integer value written under a numeric key.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface EqController {
    public void setFrontSource(int id);
    public void setRearSource(int id);
    public void setSwSource(int id);
    public void setGroup4Source(int id);
    public void setLinkAllSource(int id);
    public void unlinkAll();
    public void setPasswordLock(boolean lock);
    public void recallMode(int id);
    public void saveMode(int id, byte[] name);
    public void deleteMode(int id);
    public void resetFactory();
    public void writeParameter(int key, int value);
}
