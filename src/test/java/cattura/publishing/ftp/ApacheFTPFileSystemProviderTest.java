package cattura.publishing.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApacheFTPFileSystemProviderTest {

    /** CR LF, a lone LF and NUL bytes, which an ASCII transfer would alter. */
    private static final byte[] DATA = "one\r\ntwo\nthree\0\0\r\n".getBytes();

    @Rule
    public final FtpServerRule _server = new FtpServerRule();

    @Rule
    public final TemporaryFolder _local = new TemporaryFolder();

    private FileSystem _fs;

    @Before
    public void open() throws IOException {
        _fs = new ApacheFTPFileSystemProvider().newFileSystem(URI.create("ftp://127.0.0.1/"), Map.of("username", "demo", "password", "demo"));
    }

    @After
    public void close() throws IOException {
        if (_fs.isOpen()) {
            _fs.close();
        }
    }

    private Path path(String path) {
        return _fs.getPath(path);
    }

    private File remote(String path) {
        return new File(_server.getHome(), path);
    }

    private byte[] readRemote(String path) throws IOException {
        return Files.readAllBytes(remote(path).toPath());
    }

    private void writeRemote(String path) throws IOException {
        remote(path).getParentFile().mkdirs();
        Files.write(remote(path).toPath(), DATA);
    }

    @Test
    public void opensClosesAndRefusesAWrongPassword() throws IOException {
        assertTrue(_fs.isOpen());
        _fs.close();
        assertFalse(_fs.isOpen());
        IOException refused = assertThrows(IOException.class, () -> new ApacheFTPFileSystemProvider()
                .newFileSystem(URI.create("ftp://127.0.0.1/"), Map.of("username", "demo", "password", "wrong")));
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("530"));
        assertThrows(ConnectException.class, () -> new ApacheFTPFileSystemProvider().newFileSystem(URI.create("ftp://127.0.0.1:1/"), Map.of()));
    }

    @Test
    public void writesFiles() throws IOException {
        try (OutputStream out = Files.newOutputStream(path("a.bin"))) {
            out.write(DATA);
        }
        assertArrayEquals(DATA, readRemote("a.bin"));
        Path local = _local.newFile().toPath();
        Files.write(local, DATA);
        Files.copy(local, path("/b.bin"));
        assertArrayEquals(DATA, readRemote("b.bin"));
        assertThrows(NoSuchFileException.class, () -> Files.newOutputStream(path("missing/a.bin")));
        remote("d").mkdir();
        assertThrows(IOException.class, () -> {
            try (OutputStream out = Files.newOutputStream(path("d"))) {
                out.write(DATA);
            }
        });
        try (FileSystem readOnly = new ApacheFTPFileSystemProvider().newFileSystem(URI.create("ftp://127.0.0.1/"), Map.of("username", "reader", "password", "demo"))) {
            assertThrows(IOException.class, () -> Files.newOutputStream(readOnly.getPath("c.bin")).write(DATA));
        }
    }

    @Test
    public void readsFiles() throws IOException {
        writeRemote("d/a.bin");
        try (InputStream in = Files.newInputStream(path("d/a.bin"))) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
        Path local = new File(_local.getRoot(), "copy.bin").toPath();
        Files.copy(path("/d/a.bin"), local);
        assertArrayEquals(DATA, Files.readAllBytes(local));
        assertThrows(NoSuchFileException.class, () -> Files.newInputStream(path("d/missing.bin")));
        assertThrows(IOException.class, () -> Files.newInputStream(path("d")).read());
    }

    @Test
    public void listsFolders() throws IOException {
        writeRemote("d/a.bin");
        writeRemote("d/e/b.bin");
        try (Stream<Path> entries = Files.list(path("d"))) {
            List<Path> paths = entries.collect(Collectors.toList());
            assertEquals(Set.of("d/a.bin", "d/e"), paths.stream().map(Path::toString).collect(Collectors.toSet()));
            assertTrue(paths.stream().allMatch(Files::exists));
        }
        try (Stream<Path> tree = Files.walk(path("/d"))) {
            assertEquals(4, tree.count());
        }
    }

    @Test
    public void makesFolders() throws IOException {
        Files.createDirectory(path("a"));
        Files.createDirectories(path("b/c/d"));
        assertTrue(remote("a").isDirectory());
        assertTrue(remote("b/c/d").isDirectory());
        assertThrows(FileAlreadyExistsException.class, () -> Files.createDirectory(path("b/c")));
    }

    @Test
    public void deletesFilesAndEmptyFolders() throws IOException {
        writeRemote("d/a.bin");
        assertThrows(DirectoryNotEmptyException.class, () -> Files.delete(path("d")));
        Files.delete(path("d/a.bin"));
        Files.delete(path("d"));
        assertFalse(remote("d").exists());
    }

    @Test
    public void copiesOnTheServer() throws IOException {
        writeRemote("a.bin");
        Files.copy(path("a.bin"), path("b.bin"));
        assertArrayEquals(DATA, readRemote("b.bin"));
        assertEquals(DATA.length, Files.size(path("b.bin")));
    }

    @Test
    public void movesFiles() throws IOException {
        writeRemote("a.bin");
        writeRemote("d/x");
        Files.move(path("a.bin"), path("d/b.bin"));
        assertFalse(remote("a.bin").exists());
        assertArrayEquals(DATA, readRemote("d/b.bin"));
    }

    @Test
    public void looksPathsUp() throws IOException {
        writeRemote("d/a.bin");
        assertTrue(Files.exists(path("d/a.bin")));
        assertFalse(Files.exists(path("d/missing")));
        assertTrue(Files.isDirectory(path("/d")));
        assertEquals(DATA.length, Files.size(path("d/a.bin")));
        assertEquals(remote("d/a.bin").lastModified() / 1000, Files.getLastModifiedTime(path("d/a.bin")).toMillis() / 1000);
        assertTrue(Files.isSameFile(path("d/a.bin"), path("/d/a.bin")));
        assertEquals("/d/a.bin", path("d/a.bin").toAbsolutePath().toString());
        assertEquals("/d/a.bin", path("d/a.bin").toUri().getPath());
        assertEquals(List.of(path("/")), ImmutableList.copyOf(_fs.getRootDirectories()));
    }

}
