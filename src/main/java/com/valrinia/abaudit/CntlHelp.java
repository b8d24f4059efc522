/*
 * Handles clicks on the help view's two links by opening the user guide or the support page
 * through the application's HostServices, chosen by the fx:id of the clicked node.
 */
package com.valrinia.abaudit;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class CntlHelp implements Initializable {
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void itemPressed(MouseEvent event) {
        event.consume();
        switch (((Node) event.getSource()).getId()) {
            case "link_guide":
                Main.HOST_SERVICES.showDocument("https://docs.example/uguide/");
                break;
            case "link_support":
                Main.HOST_SERVICES.showDocument("https://www.support.example/pages/customer-service");
                break;
        }
    }
}
