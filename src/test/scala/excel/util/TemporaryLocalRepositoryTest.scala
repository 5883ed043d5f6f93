/*
 * Checks that TemporaryLocalRepository.init creates each repository's folder and throws
 * TemporaryLocalRepositoryUnavailable, carrying the repository, for one it cannot create. It also
 * checks that FileDownloadDirectory.filePath builds bucket/key paths under its root, creating
 * parent folders and rejecting keys with no file name.
 */
package excel.util

import java.io.File
import java.nio.file.Files

import excel.util.TemporaryLocalRepository._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TemporaryLocalRepositoryTest {

  @Test def initCreatesTheFoldersAndRefusesOneThatCannotBeWritten(): Unit = {
    // System.nanoTime keeps each run's folder apart from folders left behind by earlier runs.
    val repository = new TemporaryLocalRepository(s"repository-test/${System.nanoTime}/") {}
    init(Set(repository))
    assertTrue(new File(repository.directoryPath).isDirectory)

    val blocker = new File(repository.directoryPath, "file")
    blocker.createNewFile()
    // The test takes the path relative to "/tmp/excel/" by stripping that prefix; "sub" sits under
    // a plain file, so the folder cannot be created.
    val underAFile = new TemporaryLocalRepository(repository.directoryPath.stripPrefix("/tmp/excel/") + "file/sub/") {}
    assertEquals(TemporaryLocalRepositoryUnavailable(underAFile), assertThrows(classOf[TemporaryLocalRepositoryUnavailable], () => init(Set(underAFile))))
  }

  @Test def filePathsLieInTheirBucketAndKeyFolders(): Unit = {
    val root = Files.createTempDirectory("downloads")
    val directory = FileDownloadDirectory(root.toFile)

    assertEquals(root.resolve("bucket/dir/file.txt"), directory.filePath("bucket", "dir/file.txt"))
    // filePath also creates the key's parent folders as it builds the path.
    assertTrue(Files.isDirectory(root.resolve("bucket/dir")))
    assertEquals(root.resolve("bucket/file.txt"), directory.filePath("bucket", "file.txt"))
    // An empty key or one ending in "/" has no file name and throws InvalidPathKey.
    assertThrows(classOf[InvalidPathKey], () => directory.filePath("bucket", ""))
    assertThrows(classOf[InvalidPathKey], () => directory.filePath("bucket", "dir/"))
  }
}
