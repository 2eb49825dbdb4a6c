/*
 * The seven roles a print template section can take.
 */
package unnamed;

/**
 * Role of a section in a print template.
 */
public enum SectionType {
    PageHeader, NotFirstPageHeader, PageFooter, TableHeader, TableLine, TableFooter, Body
}
