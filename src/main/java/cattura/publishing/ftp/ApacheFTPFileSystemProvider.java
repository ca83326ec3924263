/*
 * Exposes an FTP server as a java.nio file system built on an Apache Commons Net FTPClient. The
 * URI form of newFileSystem connects, logs in when credentials are given and switches to binary
 * mode, then wraps the client in an ApacheFTPFileSystem whose paths lead back to this provider.
 * Every operation takes the one client from the path's file system, so all commands share a single
 * control connection. Opening a stream leaves a transfer pending that the returned wrapper's close
 * must complete before any other command runs. Existence and attribute checks list a parent
 * directory, changing the server's working directory when needed and restoring it in a finally
 * block.
 */
package cattura.publishing.ftp;

import com.cattura.fs.ftp.abstract_.AbstractPath;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ApacheFTPFileSystemProvider extends FileSystemProvider {
    private static final Logger LOGGER = Logger.getLogger(ApacheFTPFileSystemProvider.class.getName());

    /**
     * Fixed attributes for the root, which readAttributes returns without any listing because "/"
     * has no parent to list; the times are -1 millis and the size is -1 because no listing
     * supplies them.
     */
    private static final BasicFileAttributes ROOT_DIRECTORY_ATTRIBUTES = new BasicFileAttributes() {
        public FileTime lastModifiedTime() { return FileTime.fromMillis(-1); }
        public FileTime lastAccessTime() { return FileTime.fromMillis(-1); }
        public FileTime creationTime() {return FileTime.fromMillis(-1);}

        public boolean isRegularFile() { return false; }
        public boolean isDirectory() { return true; }
        public boolean isSymbolicLink() { return false; }
        public boolean isOther() { return false; }

        public long size() { return -1; }

        public Object fileKey() { return null; }
    };

    public String getScheme() {
        return "ftp";
    }

    /**
     * The client must already be connected and set up as the caller wants; from here on the file
     * system owns it, and its close logs out and disconnects.
     */
    public FileSystem newFileSystem(FTPClient client) {
        return new ApacheFTPFileSystem(client);
    }

    /**
     * Login happens only when env holds both "username" and "password"; with either one missing
     * the session stays anonymous to the server. env must not be null. Any IOException disconnects
     * the client before being rethrown, so no half-open connection is left behind.
     */
    public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {
        FTPClient client = new FTPClient();
        try {
            // A port in the URI is used; without one the client's default port applies.
            client.connect(uri.getHost(), uri.getPort() == -1 ? client.getDefaultPort() : uri.getPort());
            // connect does not throw on a negative greeting, so the reply code is checked here.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new IOException(client.getReplyString());
            }
            if (env.containsKey("username") && env.containsKey("password")) {
                if (!client.login((String)env.get("username"), (String)env.get("password"))) {
                    throw new IOException(client.getReplyString());
                }
            }
            // Binary type, so that file bytes are not altered by ASCII conversion.
            if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw new IOException(client.getReplyString());
            }
        } catch (IOException exception) {
            client.disconnect();
            throw exception;
        }
        return newFileSystem(client);
    }

    public FileSystem getFileSystem(URI uri) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Path getPath(URI uri) {
        return this.getFileSystem(uri).getPath(uri.getPath().substring(1));
    }

    public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DirectoryStream<Path> newDirectoryStream(Path path, DirectoryStream.Filter<? super Path> filter) throws IOException {
        LOGGER.log(Level.FINEST, "newDirectoryStream {0}", path);
        final FTPClient client = ((ApacheFTPFileSystem) path.getFileSystem())._client;
        // The directory is listed at once, before the stream is returned, so listing failures
        // surface here and not during iteration; close then has nothing to release.
        final List<FTPFile> files = listFiles(path, client);
        return new DirectoryStream<Path>() {
            public Iterator<Path> iterator() {
                // The entry names are resolved against the listed directory; the filter argument is
                // ignored.
                return files.stream().map(f -> path.resolve(f.getName())).iterator();
            }
            public void close() throws IOException {
            }
        };
    }

    public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
        LOGGER.log(Level.FINEST, "newInputStream {0}", path);
        // Checking access first turns a missing path into NoSuchFileException instead of a bare
        // server reply; the open options are not used.
        checkAccess(path, AccessMode.READ);
        FTPClient client = ((ApacheFTPFileSystem) path.getFileSystem())._client;
        // retrieveFileStream leaves a transfer open on the shared client; the returned stream must
        // be closed before this file system issues any other command. It is null when the server
        // refuses the transfer.
        InputStream in = client.retrieveFileStream(path.toString());
        if (in == null) {
            throw new IOException(client.getReplyString());
        }
        return new FTPInputStream(in, client);
    }

    public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
        LOGGER.log(Level.FINEST, "newOutputStream {0}", path);
        Path parentPath = path.getParent();
        // readAttributes throws NoSuchFileException for a missing parent, and a parent that is a
        // file is rejected with the same exception.
        if (parentPath != null && !readAttributes(parentPath, BasicFileAttributes.class).isDirectory()) {
            throw new NoSuchFileException(parentPath.toString());
        }
        FTPClient client = ((ApacheFTPFileSystem) path.getFileSystem())._client;
        // Only the parent's existence is checked, so the options are ignored and an existing file
        // is overwritten. The returned stream must be closed before any other command runs on this
        // client. The stream is null when the server refuses the transfer.
        OutputStream out = client.storeFileStream(path.toString());
        if (out == null) {
            throw new IOException(client.getReplyString());
        }
        return new FTPOutputStream(out, client);
    }

    public void createDirectory(Path path, FileAttribute<?>... attrs) throws IOException {
        LOGGER.log(Level.FINEST, "createDirectory {0}", path);
        // The root and the current directory always exist, so creating them fails without
        // contacting the server.
        if (isCurrentDirectory(path) || isRootDirectory(path)) {
            throw new FileAlreadyExistsException(path.toString());
        }
        if (exists(path)) {
            throw new FileAlreadyExistsException(path.toString());
        }
        FTPClient client = ((ApacheFTPFileSystem) path.getFileSystem())._client;
        // A missing parent is not checked here; the server's refusal surfaces as an IOException
        // carrying its reply.
        if (!client.makeDirectory(path.toString())) {
            throw new IOException(client.getReplyString());
        }
    }

    public void delete(Path path) throws IOException {
        LOGGER.log(Level.FINEST, "delete {0}", path);
        FTPClient client = ((ApacheFTPFileSystem) path.getFileSystem())._client;
        // readAttributes also throws NoSuchFileException when the path is missing, before any
        // delete command is sent.
        if (readAttributes(path, BasicFileAttributes.class).isDirectory()) {
            // Emptiness is judged by a full listing of the directory, so the removal is refused
            // before RMD is sent.
            if (!listFiles(path, client).isEmpty()) {
                throw new DirectoryNotEmptyException(path.toString());
            }
            if (!client.removeDirectory(path.toString())) {
                throw new IOException(client.getReplyString());
            }
        } else {
            if (!client.deleteFile(path.toString())) {
                throw new IOException(client.getReplyString());
            }
        }
    }

    /**
     * The whole source is held in memory as one byte array, and the target is written through
     * newOutputStream, which overwrites an existing file; the copy options are not used.
     */
    public void copy(Path source, Path target, CopyOption... options) throws IOException {
        LOGGER.log(Level.FINEST, "copy {0} {1}", new Object[] { source, target });
        // Both streams share one FTPClient, so the source is read and closed before the target
        // transfer starts.
        byte[] data;
        try (InputStream in = newInputStream(source)) {
            data = ByteStreams.toByteArray(in);
        }
        try (OutputStream out = newOutputStream(target)) {
            out.write(data);
        }
    }

    public void move(Path source, Path target, CopyOption... options) throws IOException {
        LOGGER.log(Level.FINEST, "move {0} {1}", new Object[] { source, target });
        FTPClient client = ((ApacheFTPFileSystem) source.getFileSystem())._client;
        // A single server-side rename on the source's client; no bytes move through this process
        // and the options are not used.
        if (!client.rename(source.toString(), target.toString())) {
            throw new IOException(client.getReplyString());
        }
    }

    public boolean isSameFile(Path path, Path path2) throws IOException {
        // Two paths are the same when their absolute forms print identically; a relative path is
        // made absolute using the server's working directory, so this may send PWD.
        return path.toAbsolutePath().toString().equals(path2.toAbsolutePath().toString());
    }

    public boolean isHidden(Path path) throws IOException {
        return false;
    }

    public FileStore getFileStore(Path path) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void checkAccess(Path path, AccessMode... modes) throws IOException {
        LOGGER.log(Level.FINEST, "checkAccess {0}", path);
        // Only existence is checked; the requested modes are not used, and the root and current
        // directory pass without any server command.
        if (isCurrentDirectory(path) || isRootDirectory(path)) {
            return;
        }
        if (!exists(path)) {
            throw new NoSuchFileException(path.toString());
        }
    }

    public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
        LOGGER.log(Level.FINEST, "readAttributes {0}", path);
        FTPClient client = ((ApacheFTPFileSystem) path.getFileSystem())._client;
        Path resolvedPath = path;
        // A relative path with one name has no parent to list, so it is made absolute first; with
        // working directory "/home", "a.txt" becomes "/home/a.txt" and "/home" is listed. A longer
        // relative path such as "d/a.txt" keeps the relative parent "d".
        if (resolvedPath.getParent() == null && !resolvedPath.isAbsolute()) {
            resolvedPath = path.toAbsolutePath();
        }
        Path fileName = resolvedPath.getFileName();
        if (isRootDirectory(resolvedPath)) {
            return (A) ROOT_DIRECTORY_ATTRIBUTES;
        }
        // The entry is found by exact name in the parent's listing; the requested type is not
        // checked and the anonymous attributes are cast to A.
        FTPFile file = listFiles(resolvedPath.getParent(), client).stream().filter(entry -> entry.getName().equals(fileName.toString())).findAny().orElse(null);
        if (file == null) {
            throw new NoSuchFileException(path.toString());
        }

        return (A) new BasicFileAttributes() {
            public FileTime lastModifiedTime() { return FileTime.from(file.getTimestamp().toInstant()); }
            public FileTime lastAccessTime() { return FileTime.fromMillis(-1); }
            // No separate creation time is read from the listing, so the modification timestamp is
            // reported for both.
            public FileTime creationTime() {return FileTime.from(file.getTimestamp().toInstant()); }

            // An entry of any other FTPFile type, such as a symbolic link, reports false for all
            // four type checks.
            public boolean isRegularFile() { return file.getType() == FTPFile.FILE_TYPE; }
            public boolean isDirectory() { return file.getType() == FTPFile.DIRECTORY_TYPE; }
            public boolean isSymbolicLink() { return false; }
            public boolean isOther() { return false; }

            public long size() { return file.getSize(); }

            public Object fileKey() { return null; }
        };
    }

    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private static boolean exists(Path path) throws IOException {
        if (isCurrentDirectory(path) || isRootDirectory(path)) {
            return true;
        }
        FTPClient client = ((ApacheFTPFileSystem) path.getFileSystem())._client;
        // The current directory is saved so the finally block can return to it after the probe.
        String workingDirectory = client.printWorkingDirectory();
        boolean changeDirectories = path.getParent() != null;
        try {
            if (changeDirectories && !client.changeWorkingDirectory(path.getParent().toString())) {
                // A missing parent directory means the path does not exist
                if (client.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
                    // Returning inside try still runs the finally block, so the working directory
                    // is restored; if that restore fails, its IOException replaces this result.
                    return false;
                }
                throw new IOException(client.getReplyString());
            }
            // Matching uses NLST names as the server returns them; a server that sends full paths
            // would make this false. A failed listing gives null, and then the path is not found.
            String[] names = client.listNames();
            return names != null && Arrays.asList(names).contains(path.getFileName().toString());
        } finally {
            if (changeDirectories && !client.changeWorkingDirectory(workingDirectory)) {
                throw new IOException(client.getReplyString());
            }
        }
    }

    private static List<FTPFile> listFiles(Path path, FTPClient client) throws IOException {
        LOGGER.log(Level.FINEST, "listFiles {0}", path);
        // The caller's working directory is recorded first so the finally block can put the shared
        // client back where it was.
        String workingDirectory = client.printWorkingDirectory();
        // A null or empty path lists the current server directory without any change of directory.
        boolean changeDirectories = path != null && !path.toString().isEmpty();
        try {
            if (changeDirectories && !client.changeWorkingDirectory(path.toString())) {
                throw new IOException(client.getReplyString());
            }

            // Fall back to LIST when the server returns nothing for MLSD
            List<FTPFile> files = Arrays.asList(client.mlistDir());
            if (files.isEmpty()) {
                files = Arrays.asList(client.listFiles());
            }
            // The reply code checked is that of the last listing command sent, LIST when the
            // fallback ran.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new IOException(client.getReplyString());
            }
            return files;
        } finally {
            if (changeDirectories && !client.changeWorkingDirectory(workingDirectory)) {
                throw new IOException(client.getReplyString());
            }
        }
    }

    private static boolean isRootDirectory(Path path) {
        // True only for an absolute path with no names, that is "/".
        return path.isAbsolute() && path.getNameCount() == 0;
    }

    private static boolean isCurrentDirectory(Path path) {
        // A single name that is empty or "." counts as the current directory, for example
        // getPath("") or getPath(".").
        return path.getNameCount() == 1 && (path.getFileName().toString().equals("") || path.getFileName().toString().equals("."));
    }

    /**
     * A non-static inner class, so provider() can return the enclosing provider instance; it holds
     * the client that every provider method reaches through a path.
     */
    public class ApacheFTPFileSystem extends FileSystem {
        final FTPClient _client;

        public ApacheFTPFileSystem(FTPClient client) {
            _client = client;
        }

        public FileSystemProvider provider() {
            return ApacheFTPFileSystemProvider.this;
        }

        /**
         * A refused logout is thrown as an IOException; the socket is disconnected either way.
         */
        public void close() throws IOException {
            // logout is attempted first, and disconnect still runs in the finally block even when
            // logout is refused or throws.
            try {
                if (!_client.logout()) {
                    throw new IOException(_client.getReplyString());
                }
            } finally {
                _client.disconnect();
            }
        }

        public boolean isOpen() {
            // Reports only whether the client's socket is connected, not whether the session is
            // logged in.
            return _client.isConnected();
        }

        public boolean isReadOnly() {
            return false;
        }

        public String getSeparator() {
            return "/";
        }

        public Iterable<Path> getRootDirectories() {
            // The file system has one root, "/".
            return ImmutableList.of(new ApacheFTPPath("/"));
        }

        public Iterable<FileStore> getFileStores() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Set<String> supportedFileAttributeViews() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Path getPath(String first, String... more) {
            // The first name and the remaining names are passed, in order, as a list to a new
            // path.
            return new ApacheFTPPath(new ImmutableList.Builder<String>().add(first).addAll(Arrays.asList(more)).build());
        }

        public PathMatcher getPathMatcher(String syntaxAndPattern) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public UserPrincipalLookupService getUserPrincipalLookupService() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public WatchService newWatchService() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public FTPClient getClient() {
            return _client;
        }

        public class ApacheFTPPath extends AbstractPath {
            public ApacheFTPPath(String path) {
                super(path);
            }

            public ApacheFTPPath(List<String> names) {
                super(names);
            }

            public FileSystem getFileSystem() {
                return ApacheFTPFileSystem.this;
            }

            /**
             * A relative path is made absolute by prefixing the server's working directory from
             * PWD; with working directory "/pub", "a/b" becomes getPath("/pub", "a", "b").
             */
            public Path toAbsolutePath() {
                if (isAbsolute()) {
                    return this;
                }
                try {
                    return getFileSystem().getPath(_client.printWorkingDirectory(), _names.toArray(new String[0]));
                } catch (IOException ex) {
                    // toAbsolutePath cannot declare checked exceptions, so a failed PWD is wrapped
                    // in a RuntimeException.
                    throw  new RuntimeException(ex);
                }
            }

            public URI toUri() {
                try {
                    // The host comes from the live control connection, so this needs a connected
                    // client. A URI with a host needs an absolute path.
                    return new URI(getFileSystem().provider().getScheme(), _client.getRemoteAddress().getHostName(), toAbsolutePath().toString(), null);
                } catch (URISyntaxException ex) {
                    // toUri cannot declare checked exceptions, so a URISyntaxException is rethrown
                    // unchecked.
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Ties a store transfer's data stream to its client so that closing the stream also completes
     * the transfer.
     */
    private static class FTPOutputStream extends FilterOutputStream {
        private FTPClient _client;

        public FTPOutputStream(OutputStream out, FTPClient client) {
            super(out);
            _client = client;
        }

        @Override
        public void close() throws IOException {
            // The data stream must be closed before completePendingCommand reads the transfer's
            // final reply; reversing the order would block. A failed transfer is thrown here.
            super.close();
            if (!_client.completePendingCommand()) {
                throw new IOException(_client.getReplyString());
            }
        }
    }

    /**
     * Ties a retrieve transfer's data stream to its client; closing it ends the transfer so the
     * shared client can take new commands.
     */
    private static class FTPInputStream extends FilterInputStream {
        private FTPClient _client;

        public FTPInputStream(InputStream in, FTPClient client) {
            super(in);
            _client = client;
        }

        @Override
        public void close() throws IOException {
            // Closing the data stream comes first, as in FTPOutputStream, because the transfer's
            // final reply is only sent once the data connection ends.
            super.close();
            // A failed or incomplete download is reported here as an IOException carrying the
            // server's reply.
            if (!_client.completePendingCommand()) {
                throw new IOException(_client.getReplyString());
            }
        }
    }
}
