/*
 * Downloads the newest published client and its runtime dependencies through the Maven resolver,
 * then runs it in a child JVM with a Java agent attached. main checks the agent path, creates the
 * home and local-repository directories, clears the old log and the cached range status, then
 * builds one RepositorySystem and session that both resolveVersionRange and collectDependencies
 * reuse. The highest version found pins the root artifact, and its resolved runtime jars are
 * joined into a -cp argument. main must set the static agentFile before bootClient runs, and the
 * splash screen is stopped before the child starts.
 */
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyFilter;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.LocalRepositoryManager;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transfer.TransferListener;
import org.eclipse.aether.transport.file.FileTransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;
import org.eclipse.aether.util.filter.DependencyFilterUtils;
import org.eclipse.aether.version.Version;

public class Launcher {
    /**
     * The range [0,) has a lower bound of 0 and no upper bound, so every published version matches
     * and the resolver can report the highest one.
     */
    private static final Artifact CLIENT_ARTIFACT = new DefaultArtifact("io.vitality:runescape-client:[0,)");

    /**
     * Read once at class load; the system property overrides the default release repository, and
     * both the range lookup and dependency resolution use it.
     */
    public static final String VITALITY_REPO_URL = System.getProperty("vitality.repo.url", "https://repo.client-host.example/repository/maven-releases");

    /**
     * Set in main and read by bootClient to build the -javaagent argument.
     */
    private static File agentFile;

    public static void main(String[] args) throws Exception {
        // With no first argument, this default jar name is resolved against the working directory;
        // arguments after the first are ignored.
        String agentLocation = "vesta-all-1.0-SNAPSHOT.jar";

        if (args.length > 0) {
            agentLocation = args[0];
        }

        agentFile = new File(agentLocation);

        // isFile fails for a missing path and for a directory, so the launch stops before any
        // directory is created or network work begins.
        if (!agentFile.isFile()) {
            throw new IllegalArgumentException("The given agent parameter is not a valid file.");
        }

        // Must run before the log and repository paths are used, because the local repository
        // manager and the status file both live under these directories.
        createDirectories();

        File logFile = new File(getVitalityHomeRootDirectory(), "launcher.log");
        if (logFile.exists()) {
            logFile.delete();
        }

        SplashScreen.init();

        // Drop the cached resolver status so the version range is checked against the remote again
        // Deleting this per-artifact status file makes the resolver treat the cached range
        // metadata as stale, so a newly published client version is seen on this run instead
        // of after the update interval.
        File resolverStatusFile = new File(getVitalityLocalRepositoryDirectory(), "io" + File.separator + "vitality" + File.separator + "runescape-client" + File.separator + "resolver-status.properties");
        if (resolverStatusFile.exists()) {
            resolverStatusFile.delete();
        }

        // One listener is shared through the session, so every download the resolver makes updates
        // the splash screen.
        LauncherRepositoryTransferListener transferListener = new LauncherRepositoryTransferListener();
        RepositorySystem repositorySystem = getRepositorySystem();
        RepositorySystemSession repositorySystemSession = getRepositorySystemSession(repositorySystem, transferListener);


        SplashScreen.setStatus(
                Status.builder()
                        .header("Updating")
                        .description("Checking for update")
                        .build()
        );


        // Get latest version
        VersionRangeResult versionRangeResult = resolveVersionRange(repositorySystem, repositorySystemSession);

        System.out.println("Resolved version range " + versionRangeResult);

        // Null when no version matched; collectDependencies then leaves the open range on the root
        // artifact.
        Version highestVersion = versionRangeResult.getHighestVersion();

        System.out.println("Highest version: " + highestVersion);

        // Blocks until the client and its runtime dependencies are in the local repository; a
        // resolution failure propagates out of main.
        List<ArtifactResult> dependencies = collectDependencies(repositorySystem, repositorySystemSession, highestVersion);

        // The splash must close here because bootClient blocks until the client process exits.
        SplashScreen.stop();

        bootClient(dependencies);
    }

    /**
     * Queries only the configured remote for every version matching the open range;
     * getHighestVersion on the result then picks the greatest by Maven version ordering.
     */
    private static VersionRangeResult resolveVersionRange(RepositorySystem repositorySystem, RepositorySystemSession repositorySystemSession) throws VersionRangeResolutionException {
        VersionRangeRequest rangeRequest = new VersionRangeRequest();
        rangeRequest.setArtifact(CLIENT_ARTIFACT);
        rangeRequest.setRepositories(Collections.singletonList(getVitalityRepository()));
        return repositorySystem.resolveVersionRange(repositorySystemSession, rangeRequest);
    }

    private static List<ArtifactResult> collectDependencies(RepositorySystem repositorySystem, RepositorySystemSession repositorySystemSession, Version highestVersion) throws DependencyResolutionException {
        // setVersion returns a new Artifact rather than changing the shared constant, so
        // CLIENT_ARTIFACT keeps its range. For example, if the remote lists 1.0 and 1.2, the root
        // here gets version 1.2.
        Artifact specificVersionArtifact = CLIENT_ARTIFACT;

        if (highestVersion != null) {
            specificVersionArtifact = specificVersionArtifact.setVersion(highestVersion.toString());
        }

        // The runtime classpath filter keeps compile and runtime scoped nodes and drops test,
        // provided and system ones, so only jars needed to run reach the classpath.
        DependencyFilter classpathFilter = DependencyFilterUtils.classpathFilter("runtime");

        CollectRequest collectRequest = new CollectRequest();
        collectRequest.setRepositories(Collections.singletonList(getVitalityRepository()));
        collectRequest.setRoot(new Dependency(specificVersionArtifact, "runtime"));

        DependencyRequest dependencyRequest = new DependencyRequest(collectRequest, classpathFilter);
        return repositorySystem.resolveDependencies(repositorySystemSession, dependencyRequest).getArtifactResults();
    }

    private static void bootClient(List<ArtifactResult> dependencies) throws IOException, InterruptedException {
        // Each result's file is its path in the local repository; joining with the platform
        // separator (':' on Unix, ';' on Windows) gives the -cp value, in the resolver's result
        // order.
        String classpath = dependencies
                .stream()
                .map(it -> it.getArtifact().getFile().getAbsolutePath())
                .collect(Collectors.joining(File.pathSeparator));

        // Starts whichever java is found on the PATH, not necessarily the JVM running this
        // launcher; Loader is the main class expected in the resolved jars, and -ea turns on
        // assertions.
        ProcessBuilder pb = new ProcessBuilder("java",
                "-javaagent:" + agentFile.getPath(),
                "-ea", "-cp", classpath, "Loader",
                "--developer-mode"
        );
        // The child writes straight to this process's console and reads from its standard input.
        pb.inheritIO();
        Process p = pb.start();
        p.waitFor();
        // Exits with 0 whatever the child's exit status was.
        System.exit(0);
    }

    private static void createDirectories() {
        File rootDirectory = getVitalityHomeRootDirectory();

        // mkdir creates one level only, so the root must exist before the repository subdirectory
        // below it is attempted.
        if (!rootDirectory.exists() && !rootDirectory.mkdir()) {
            throw new RuntimeException(String.format("Couldn't create root directory at %s", rootDirectory.getAbsolutePath()));
        }

        File repositoryDirectory = getVitalityLocalRepositoryDirectory();
        if (!repositoryDirectory.exists() && !repositoryDirectory.mkdir()) {
            throw new RuntimeException(String.format("Couldn't create repository directory at %s", repositoryDirectory.getAbsolutePath()));
        }
    }

    private static File getVitalityHomeRootDirectory() {
        // Both the log file and the local repository sit under this folder in the user's home
        // directory.
        return new File(System.getProperty("user.home"), "vitality");
    }

    private static File getVitalityLocalRepositoryDirectory() {
        return new File(getVitalityHomeRootDirectory(), "repository");
    }

    /**
     * Registers the basic connector plus the file and HTTP transporters so the resolver can read
     * file and http(s) repositories; service creation errors are printed rather than thrown.
     */
    public static RepositorySystem getRepositorySystem() {
        DefaultServiceLocator serviceLocator = MavenRepositorySystemUtils.newServiceLocator();
        serviceLocator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
        serviceLocator.addService(TransporterFactory.class, FileTransporterFactory.class);
        serviceLocator.addService(TransporterFactory.class, HttpTransporterFactory.class);

        serviceLocator.setErrorHandler(new DefaultServiceLocator.ErrorHandler() {
            @Override
            public void serviceCreationFailed(Class<?> type, Class<?> impl, Throwable exception) {
                System.err.printf("error creating service: %s\n", exception.getMessage());
                exception.printStackTrace();
            }
        });

        return serviceLocator.getService(RepositorySystem.class);
    }

    /**
     * Starts from Maven's default session settings and points the local repository at the home
     * repository folder; the system argument creates the manager for that directory.
     */
    public static DefaultRepositorySystemSession getRepositorySystemSession(RepositorySystem system, TransferListener transferListener) {
        DefaultRepositorySystemSession repositorySystemSession = MavenRepositorySystemUtils.newSession();

        LocalRepository localRepository = new LocalRepository(getVitalityLocalRepositoryDirectory());
        LocalRepositoryManager manager = system.newLocalRepositoryManager(repositorySystemSession, localRepository);

        repositorySystemSession.setLocalRepositoryManager(manager);
        repositorySystemSession.setTransferListener(transferListener);

        return repositorySystemSession;
    }

    /**
     * Built fresh on each call with an empty id and the default layout; both requests use it as
     * their only remote.
     */
    private static RemoteRepository getVitalityRepository() {
        return new RemoteRepository.Builder("", "default", VITALITY_REPO_URL)
                .build();
    }
}
