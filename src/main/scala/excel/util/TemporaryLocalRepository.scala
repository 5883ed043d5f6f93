package excel.util

import java.io.File
import java.nio.file.{Files, Path, Paths}

import excel.util.TemporaryLocalRepository.FileDownloadDirectory
import util.Configurations

object TemporaryLocalRepository {

  case class InvalidPathKey(key: String) extends Exception(
    s"Key $key is empty or ends with a slash, and cannot be resolved to a file name")

  def init(temporaryLocalRepositories: Set[TemporaryLocalRepository]): Unit = {
    temporaryLocalRepositories.foreach(repository => {
      val f = new File(repository.directoryPath)
      // The mkdirs result is ignored; the canWrite check below also fails when the directory could
      // not be created.
      if(!f.exists()) f.mkdirs
      if(!f.canWrite) {
        throw TemporaryLocalRepositoryUnavailable(repository)
      }
    })
  }
  case class TemporaryLocalRepositoryUnavailable(repository: TemporaryLocalRepository)
    extends Exception(s"The TemporaryLocalRepository directory ${repository.directoryPath} " +
      s"is either missing or the application has inadequate permissions to access it.")

  case class FileDownloadDirectory(directoryPath: Path) {
    /**
     * returns the file path for a given key, inside the bucket's sub-directory of the directory path
     *
     * The sub-directory for the bucket, and any nested sub-directory(s) in the key,
     * are created, and the returned Path points to a file inside them
     *
     * Example:
     * if directoryPath is /tmp/app, bucketName is "bucket" and Key is "dir/file.txt"
     * then a directory /tmp/app/bucket/dir is created
     * and the returned Path points to /tmp/app/bucket/dir/file.txt
     */
    def filePath(bucketName: String, key: String): Path = {
      // The -1 limit keeps trailing empty parts, so "dir/" ends in "" and is rejected, as is an
      // empty key.
      key.split("/", -1) match {
        case components if components.lastOption.exists(_.nonEmpty)=>
          val fileName = components.last
          // A key without slashes gives an empty string here, so the file lands directly in the
          // bucket directory.
          val keyFileDir = components.init.mkString("/")
          val detailedFilePath = s"$bucketName/$keyFileDir"
          // Directories that already exist are accepted, so repeated calls for the same key
          // succeed.
          val fullDirectory = Files.createDirectories(directoryPath.resolve(detailedFilePath))
          fullDirectory.resolve(fileName)
        case _ =>
          throw InvalidPathKey(key)

      }
    }
  }

  object FileDownloadDirectory {
    def apply(directoryPath: String): FileDownloadDirectory = {
      new FileDownloadDirectory(directoryPath = Paths.get(directoryPath))
    }
    def apply(directoryPath: File): FileDownloadDirectory = {
      new FileDownloadDirectory(directoryPath = directoryPath.toPath)
    }
  }
}

abstract class TemporaryLocalRepository(relativePath: String) {

  def toFileDownloadDirectory: FileDownloadDirectory = {
    FileDownloadDirectory(directoryPath = directoryPath)
  }

  val directoryPath: String = s"/tmp/${Configurations.getString("application-title")}/$relativePath"

}
