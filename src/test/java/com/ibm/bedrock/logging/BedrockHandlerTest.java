package com.ibm.bedrock.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockHandlerTest {

    @Test
    void writesSyslogLinesToItsPipeAndRefusesToOpenWithoutIt(@TempDir Path dir) throws Exception {
        Path pipe = dir.resolve("syslog-ng-pipe");
        String key = BedrockHandler.class.getName() + ".pipe";
        LogManager.getLogManager().updateConfiguration(
                new ByteArrayInputStream((key + "=" + pipe.toString().replace("\\", "/")).getBytes(StandardCharsets.UTF_8)),
                k -> (o, n) -> n == null ? o : n);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            Files.createFile(pipe);
            BedrockHandler handler = new BedrockHandler();
            LogRecord record = new LogRecord(Level.WARNING, "disk {0} full");
            record.setParameters(new Object[] { "sda" });
            record.setMillis(0L);
            handler.publish(record);
            handler.close();
            // facility 17 * 8 + warning severity 4; the time is UTC, marked Z; the parameter is filled in
            assertEquals("<140>1 1970-01-01T00:00:00Z localhost APPLICATION - - - disk sda full\u0000",
                    Files.readString(pipe));

            Files.delete(pipe);
            BedrockHandler closed = new BedrockHandler();
            List<Integer> codes = new ArrayList<Integer>();
            closed.setErrorManager(new ErrorManager() {
                @Override
                public void error(String msg, Exception ex, int code) {
                    codes.add(code);
                }
            });
            closed.publish(new LogRecord(Level.SEVERE, "lost"));
            assertEquals(List.of(ErrorManager.OPEN_FAILURE), codes);
            assertFalse(Files.exists(pipe));
        } finally {
            TimeZone.setDefault(zone);
            LogManager.getLogManager().updateConfiguration(k -> (o, n) -> k.equals(key) ? null : o);
        }
    }
}
