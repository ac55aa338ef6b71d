/*
 * Stands in for a network printer that takes raw jobs on TCP port 9100 (the print screens send there).
 * It listens on 127.0.0.1, keeps each job it receives as a file in a folder and prints its size, its kind
 * and its first bytes.
 * Start: java -cp target/classes com.peltezo.printer.NetworkPrinter [folder (printer-jobs)] [port (9100)]
 */
package com.peltezo.printer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NetworkPrinter {

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "printer-jobs");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        folder.mkdirs();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Printer on 127.0.0.1:" + port + ", jobs kept in " + folder);
        while (true) {
            try (Socket socket = server.accept()) {
                byte[] job = socket.getInputStream().readAllBytes();
                String kind = kind(job);
                File file = new File(folder, "job-" + System.currentTimeMillis() + "." + kind.toLowerCase());
                Files.write(file.toPath(), job);
                System.out.println(file + ": " + job.length + " bytes, " + kind + ", " + first(job));
            }
        }
    }

    static String kind(byte[] job) {
        String start = new String(job, 0, Math.min(job.length, 9), StandardCharsets.ISO_8859_1);
        if (start.startsWith("%PDF")) {
            return "PDF";
        }
        if (start.startsWith("\u001B%-12345X") || start.startsWith("@PJL")) {
            return "PJL";
        }
        for (byte b : job) {
            if ((b & 0xff) < 0x20 && b != '\n' && b != '\r' && b != '\t') {
                return "other";
            }
        }
        return "text";
    }

    /** The first 32 bytes, those that are not printable ASCII as \xNN. */
    static String first(byte[] job) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(job.length, 32); i++) {
            int b = job[i] & 0xff;
            text.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("\\x%02x", b));
        }
        return text.toString();
    }
}
