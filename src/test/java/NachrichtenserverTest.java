/*
 * Drives a real Nachrichtenserver over TCP, with a fresh server for each test on a port found free
 * just before. Client objects talk to it line by line like nc. Each test registers or logs in
 * users through the nick, password, module and exponent prompts, then sends commands and checks
 * the exact lines the server answers. Client.befehl follows every command with ayt and collects
 * lines up to the server's "Yes.", so a reply of unknown length is read whole. Notices that arrive
 * on their own, such as joins or sent messages, are read with zeile or skipped past with erwarte.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Die Aufgaben des Nachrichtenservers, jede über einen echten Server auf einem freien Port und Sockets als Clients.
 */
class NachrichtenserverTest {

    /**
     * Key used for every registration; decrypt with PRIVATER_EXPONENT recovers what encrypt
     * produced for it, as encryptUndDecryptMitRsaSchluessel checks.
     */
    private static final String MODUL = "998244359987710471";
    private static final String EXPONENT = "65537";
    private static final String PRIVATER_EXPONENT = "78519762354634753";
    /**
     * Last line of a successful registration or login; registriere and erwarte read up to it.
     */
    private static final String WILLKOMMEN = "Welcome.  Type 'help'.";

    private int port;

    @BeforeEach
    void starteServer() throws IOException {
        // Binding port 0 lets the operating system pick a free port, and the socket is closed
        // again so the server can bind that port itself.
        try (ServerSocket frei = new ServerSocket(0)) {
            this.port = frei.getLocalPort();
        }
        // The port goes in as a string argument, as it would on the command line.
        Nachrichtenserver.main(new String[] {"" + this.port});
    }

    @Test
    void startBedientMehrereClientsUndMeldetBelegtenPort() throws IOException {
        // Two clients connected at once and answered in reverse order show that each connection is
        // served on its own, not one after another.
        Client erste = new Client(this.port);
        Client zweite = new Client(this.port);
        zweite.schreibe("bert");
        erste.schreibe("anna");
        assertEquals("Choose password:", zweite.zeile());
        assertEquals("Choose password:", erste.zeile());

        // Capture System.err so the message about the failed bind of a second server can be
        // checked; the finally restores it even if the constructor throws.
        PrintStream fehlerAusgabe = System.err;
        ByteArrayOutputStream gelesen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(gelesen, true));
        try {
            // The port is still held by the server from starteServer, so this constructor has to
            // report the failure on System.err; an exception would fail the test.
            new Nachrichtenserver(this.port);
        } finally {
            System.setErr(fehlerAusgabe);
        }
        assertTrue(gelesen.toString().contains("Empfang auf " + this.port + " gescheitert."), gelesen.toString());
    }

    @Test
    void registrierungFragtNachGanzenZahlenUndMeldetBeitritt() throws IOException {
        // anna stays connected so she can receive the join notice for bert.
        Client anna = this.registriere("anna");
        Client bert = new Client(this.port);
        bert.schreibe("bert");
        assertEquals("Choose password:", bert.zeile());
        bert.schreibe("geheim");
        assertEquals("Choose module:", bert.zeile());
        // Non-integer input gets an error line followed by the same prompt again, so the client
        // answers that prompt a second time.
        bert.schreibe("zwölf");
        assertEquals("Module must be an integer.", bert.zeile());
        assertEquals("Choose module:", bert.zeile());
        bert.schreibe(MODUL);
        assertEquals("Choose public exponent:", bert.zeile());
        bert.schreibe("e");
        assertEquals("Exponent must be an integer.", bert.zeile());
        assertEquals("Choose public exponent:", bert.zeile());
        bert.schreibe(EXPONENT);
        // erwarte skips any lines the server sends before the welcome.
        bert.erwarte(WILLKOMMEN);
        assertEquals("bert has joined.", anna.zeile());
    }

    @Test
    void loginPrueftPasswortUndQuitAmPasswortEndetVerbindung() throws IOException {
        // anna registers and quits, so the next connection with that nick takes the login path
        // with "Enter password:" instead of registration.
        this.registriere("anna").schreibe("quit");
        Client anna = new Client(this.port);
        anna.schreibe("anna");
        assertEquals("Enter password:", anna.zeile());
        anna.schreibe("falsch");
        assertEquals("Wrong password.", anna.zeile());
        anna.erwarte("Enter password:");
        anna.schreibe("geheim");
        // On login the user's own join notice arrives before the welcome.
        assertEquals("anna has joined.", anna.zeile());
        assertEquals(WILLKOMMEN, anna.zeile());

        Client fremde = new Client(this.port);
        fremde.schreibe("anna");
        assertEquals("Enter password:", fremde.zeile());
        // quit at the password prompt ends the connection: "Bye." and then end of stream, which
        // readLine returns as null.
        fremde.schreibe("quit");
        assertEquals("Bye.", fremde.zeile());
        assertNull(fremde.zeile());
        // anna is still listed as online, so the aborted second login with her nick did not touch
        // her session; who with an argument narrows the listing by that text.
        assertEquals(List.of("User anna has module " + MODUL + " and exponent " + EXPONENT + " (online)."),
                anna.befehl("who an"));
    }

    @Test
    void hilfeAytUndUnbekannterBefehl() throws IOException {
        Client anna = this.registriere("anna");
        String liste = "commands | help | ayt | decrypt nr exp | encrypt so sth | mail | mail all | quit | read nr"
                + " | send so sth | who | who ptn";
        assertEquals(List.of(liste), anna.befehl("help"));
        assertEquals(List.of("Command unknown.  Type 'help'."), anna.befehl("hallo"));
    }

    @Test
    void whoNenntBekannteMitSchluesselUndOnlineStand() throws IOException {
        // bert registers and quits, so he is known but offline, and only anna carries "(online)"
        // in the listing.
        this.registriere("bert").schreibe("quit");
        Client anna = this.registriere("anna");
        List<String> alle = anna.befehl("who");
        // Membership rather than order is checked, since the test does not fix the order of the
        // listing.
        assertEquals(2, alle.size());
        assertTrue(alle.contains("User anna has module " + MODUL + " and exponent " + EXPONENT + " (online)."));
        assertTrue(alle.contains("User bert has module " + MODUL + " and exponent " + EXPONENT + "."));
        assertEquals(List.of("User bert has module " + MODUL + " and exponent " + EXPONENT + "."),
                anna.befehl("who be"));
    }

    @Test
    void sendSpeichertUndBenachrichtigt() throws IOException {
        // carl is registered but offline; dora never registered.
        this.registriere("carl").schreibe("quit");
        Client bert = this.registriere("bert");
        Client anna = this.registriere("anna");
        // Drains bert's notice of anna joining, so the next line he reads is the message notice.
        bert.erwarte("anna has joined.");

        assertEquals(List.of("You sent bert a message."), anna.befehl("send bert Hallo Bert"));
        assertEquals("anna sent you a message.", bert.zeile());
        assertEquals(List.of("Message 0: Hallo Bert"), bert.befehl("read 0"));
        // A send to an offline user answers with several lines, and only the first one is checked.
        assertEquals(":: carl is offline.", anna.befehl("send carl Hallo Carl").get(0));
        assertEquals(":: There's no one named dora.", anna.befehl("send dora Hallo Dora").get(2));
        // Only the messages to bert and carl were stored, not the one to dora; the send without
        // text below only prints its usage line.
        assertEquals(2, anna.befehl("mail all").size());
        assertEquals(List.of("Usage: send <name> <message>"), anna.befehl("send bert"));
    }

    @Test
    void encryptUndDecryptMitRsaSchluessel() throws IOException {
        Client bert = this.registriere("bert");
        Client anna = this.registriere("anna");
        // As the first stored message on this server, it gets number 0.
        anna.befehl("encrypt bert Hi, 2du!");
        // Index 0 of the reply is bert's notice of the encrypted message and index 1 is the stored
        // text, which must differ from the plain text.
        String geheim = bert.befehl("read 0").get(1);
        assertNotEquals("Message 0: Hi, 2du!", geheim);
        assertEquals(List.of("Message 0: Hi, du!"), bert.befehl("decrypt 0 " + PRIVATER_EXPONENT));
        assertEquals(List.of("Message number must be an integer."), bert.befehl("decrypt x " + PRIVATER_EXPONENT));
        assertEquals(List.of("Exponent must be an integer."), bert.befehl("decrypt 0 d"));

        // A message too long for the key is refused and not stored, so mail all still counts one
        // message.
        assertEquals(":: Message too long; cannot encrypt for bert.",
                anna.befehl("encrypt bert Hallo, lieber Bert").get(1));
        assertEquals(1, anna.befehl("mail all").size());

        // carl stops at the module prompt, so he exists as a user without a key.
        Client carl = new Client(this.port);
        carl.schreibe("carl");
        carl.schreibe("geheim");
        carl.erwarte("Choose module:");
        assertEquals(":: No key; cannot encrypt for carl.", anna.befehl("encrypt carl Hi").get(2));
    }

    @Test
    void mailZeigtEigeneUndMailAllAlleUeberschriften() throws IOException {
        Client carl = this.registriere("carl");
        this.registriere("bert").befehl("send carl Hallo");
        Client anna = this.registriere("anna");
        anna.befehl("encrypt carl Hallo");
        // Regex for the date and time that every header carries.
        String zeit = " on \\d{4}-\\d{2}-\\d{2} at \\d{2}:\\d{2}:\\d{2}";
        // mail lists only headers of messages where the user is sender or receiver; mail all lists
        // every header, numbered from 0 in the order stored.
        List<String> eigene = anna.befehl("mail");
        assertEquals(1, eigene.size());
        assertTrue(eigene.get(0).matches("1 anna to carl" + zeit + " \\(encrypted\\)"), eigene.get(0));
        List<String> alle = anna.befehl("mail all");
        assertEquals(2, alle.size());
        assertTrue(alle.get(0).matches("0 bert to carl" + zeit), alle.get(0));
        // Drains carl's notice so his mail reply is read cleanly.
        carl.erwarte("anna sent you an encrypted message.");
        assertEquals(2, carl.befehl("mail").size());
    }

    @Test
    void readZeigtNachrichtOderAntwortetAufFehlendeNummer() throws IOException {
        Client anna = this.registriere("anna");
        // Sending to oneself stores the message like any other.
        anna.befehl("send anna Notiz");
        assertEquals(List.of("Message 0: Notiz"), anna.befehl("read 0"));
        // A well-formed number past the last stored message gets its own answer, unlike text that
        // is not a number.
        assertEquals(List.of("Message 1 does not exist."), anna.befehl("read 1"));
        assertEquals(List.of("Message number must be an integer."), anna.befehl("read eins"));
    }

    @Test
    void quitUndVerbindungsendeMeldenAb() throws IOException {
        Client anna = this.registriere("anna");
        Client bert = this.registriere("bert");
        anna.erwarte("bert has joined.");
        bert.schreibe("quit");
        assertEquals("Bye.", bert.zeile());
        assertNull(bert.zeile());
        assertEquals("bert has left.", anna.zeile());

        Client carl = this.registriere("carl");
        anna.erwarte("carl has joined.");
        // Closing without quit ends the stream normally, and the server must still announce the
        // leave.
        carl.socket.close();
        assertEquals("carl has left.", anna.zeile());

        Client dora = this.registriere("dora");
        anna.erwarte("dora has joined.");
        // A linger time of zero makes close send a TCP reset instead of a normal close, so the
        // server's read fails with an error, which must also lead to a leave notice.
        dora.socket.setSoLinger(true, 0);
        dora.socket.close();
        assertEquals("dora has left.", anna.zeile());
    }

    /**
     * Registriere eine neue Nutzerin mit dem Test-Schlüssel und lies bis zur Begrüßung.
     */
    private Client registriere(String nick) throws IOException {
        Client client = new Client(this.port);
        // All four answers are written at once without waiting for each prompt; the server reads
        // them from the stream in order.
        for (String zeile : new String[] {nick, "geheim", MODUL, EXPONENT}) {
            client.schreibe(zeile);
        }
        // Skips the prompts and any notices up to the welcome.
        client.erwarte(WILLKOMMEN);
        return client;
    }

    /**
     * Ein Zeilen-Client wie nc, der nach der Begrüßung des Servers bereit ist.
     */
    private static class Client {
        private final Socket socket;
        private final BufferedReader ein;
        private final PrintWriter aus;

        Client(int port) throws IOException {
            this.socket = new Socket("localhost", port);
            // A five-second read timeout turns a missing reply into an exception instead of a
            // hanging test.
            this.socket.setSoTimeout(5000);
            this.ein = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            // Autoflush makes each println go out at once.
            this.aus = new PrintWriter(this.socket.getOutputStream(), true);
            // Reading the greeting and the nick prompt here leaves every new Client waiting at the
            // nick prompt.
            assertEquals("Welcome to the Message Server!", this.zeile());
            assertEquals("Enter nick:", this.zeile());
        }

        String zeile() throws IOException {
            return this.ein.readLine();
        }

        void schreibe(String zeile) {
            this.aus.println(zeile);
        }

        /**
         * Discards lines until one equals the expected text; end of stream fails the test instead
         * of looping forever.
         */
        void erwarte(String erwartet) throws IOException {
            String zeile;
            do {
                zeile = this.zeile();
                assertNotNull(zeile, "Verbindung endete vor: " + erwartet);
            } while (!zeile.equals(erwartet));
        }

        /**
         * Sende einen Befehl, dann ayt, und liefere die Zeilen vor dem "Yes.".
         */
        List<String> befehl(String befehl) throws IOException {
            // The server's "Yes." to the following ayt marks the end of the command's reply, which
            // relies on the server answering lines in order; any notice arriving before it is
            // collected too.
            this.schreibe(befehl);
            this.schreibe("ayt");
            List<String> zeilen = new ArrayList<>();
            for (String zeile = this.zeile(); !"Yes.".equals(zeile); zeile = this.zeile()) {
                assertNotNull(zeile, "Verbindung endete nach: " + befehl);
                zeilen.add(zeile);
            }
            return zeilen;
        }
    }
}
