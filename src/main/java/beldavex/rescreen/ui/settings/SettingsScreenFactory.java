package beldavex.rescreen.ui.settings;

public class SettingsScreenFactory {}
