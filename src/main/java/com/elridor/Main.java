package com.elridor;

import com.elridor.ui.MainFrame;
import com.formdev.flatlaf.FlatDarkLaf;

import javax.swing.SwingUtilities;

public class Main {

    public static void main(String[] args) {
        // MainFrame relies on FlatLaf's client properties and dark defaults
        FlatDarkLaf.setup();
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }
}
