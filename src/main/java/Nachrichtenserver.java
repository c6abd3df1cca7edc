import java.io.IOException;
import java.net.ServerSocket;

/**
 * Dieses Programm ist ein Server, der sich mit verbundenen Chat-Clients unter Verwendung des Protokolls verständigt.
 */
public class Nachrichtenserver {
    private ServerSocket serverSocket;

    /**
     * Erzeuge einen Prozess, der als Server Verbindungen von Clients aufnimmt.
     * Initialisiere alle Schnittstellen.
     *
     * @param portNr: Port, auf dem der Server seine Kontakte erwartet.
     */
    public Nachrichtenserver(int portNr) {
        try {
            this.serverSocket = new ServerSocket(portNr);
            new Thread(new ServerProzess(this.serverSocket)).start();
        } catch (IOException e) {
            System.err.println("Empfang auf " + portNr + " gescheitert.");
        }

    }

    /**
     * Starte den Server auf dem Port, der als erstes Argument genannt ist.
     *
     * @param args: args[0] ist die Portnummer.
     */
    public static void main(String[] args) {
        new Nachrichtenserver(Integer.parseInt(args[0]));
    }
}
