package unnamed;

// Holds a printout template and the lines of a document to print.
interface DocumentHolder {
}
